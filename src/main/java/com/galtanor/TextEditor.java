/*
 * Edits text longer than a TextBox holds by showing one page at a time. The text is kept as prefix
 * before the page, the page in the box, and suffix after it. head is scratch space: seek fills it
 * with the joined text and showPage splits it again. Accept and cancel both run the callback,
 * which tells them apart with isAccepted.
 */
package com.galtanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor
implements CommandListener {
    private static Command okCommand = new Command("Принять", Command.SCREEN, 1);
    private static Command nextCommand = new Command("След. окно", Command.SCREEN, 2);
    private static Command prevCommand = new Command("Пред. окно", Command.SCREEN, 3);
    private static Command jumpCommand = new Command("Перейти...", Command.SCREEN, 4);
    private static Command cancelCommand = new Command("Отменить", Command.SCREEN, 5);
    private Display display;
    private Runnable onAccept;
    private TextBox textBox;
    private int maxSize;
    private int pageSize;
    /**
     * Position in the full text where the shown page starts; seek keeps it between 0 and the text
     * length.
     */
    private int offset;
    private boolean accepted;
    private StringBuffer head;
    private StringBuffer prefix;
    private StringBuffer suffix;
    private static Command goCommand = new Command("Перейти!", Command.SCREEN, 4);
    private TextBox jumpBox;

    public TextEditor(Display display, Runnable onAccept) {
        this.display = display;
        this.onAccept = onAccept;
        this.textBox = new TextBox("Редактор", "", 512, TextField.ANY);
        this.maxSize = this.textBox.getMaxSize();
        // If the box allows 512 characters, a page is 384, so a 1000-character text shows 0-384,
        // 384-768, then 768-1000.
        this.pageSize = this.maxSize * 3 / 4;
        this.textBox.addCommand(okCommand);
        this.textBox.addCommand(nextCommand);
        this.textBox.addCommand(prevCommand);
        this.textBox.addCommand(jumpCommand);
        this.textBox.addCommand(cancelCommand);
        this.textBox.setCommandListener(this);
        this.head = new StringBuffer();
        this.prefix = new StringBuffer();
        this.suffix = new StringBuffer();
    }

    public final void show() {
        this.accepted = false;
        this.display.setCurrent(this.textBox);
    }

    public final void setText(String text) {
        System.out.println(text);
        this.head.setLength(0);
        this.prefix.setLength(0);
        this.suffix.setLength(0);
        this.head.append(text);
        // Empty prefix and suffix with offset 0 make showPage start from the first page.
        this.offset = 0;
        this.showPage();
    }

    public final String getText() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(this.prefix.toString());
        stringBuffer.append(this.textBox.getString());
        stringBuffer.append(this.suffix.toString());
        return stringBuffer.toString();
    }

    public final boolean isAccepted() {
        return this.accepted;
    }

    // Splits the whole text into the part before the page, the page shown in the box and the rest.
    private void showPage() {
        String text = this.head.toString();
        this.head.setLength(0);
        // showPage appends to prefix and suffix, so both must be empty on entry; setText and seek
        // clear them first.
        this.prefix.append(text.substring(0, this.offset));
        int end = this.offset + this.pageSize;
        // Clamping end shortens the last page, and an offset equal to the length gives an empty
        // page.
        if (end > text.length()) {
            end = text.length();
        }
        System.out.println(new StringBuffer().append(this.offset).append(" ").append(end).toString());
        this.suffix.append(text.substring(end));
        this.textBox.setString(text.substring(this.offset, end));
        this.textBox.setTitle(new StringBuffer().append(this.offset).append("/").append(text.length()).append(" Редактор").toString());
    }

    // Joins the text back together and shows the page starting at the given offset.
    private void seek(int offset) {
        this.head.append(this.prefix.toString());
        this.prefix.setLength(0);
        String rest = this.suffix.toString();
        this.suffix.setLength(0);
        // Reading the box here folds edits on the current page back into the text before it is
        // split at the new offset.
        this.head.append(this.textBox.getString()).append(rest);
        // Previous from offset 100 with page 384 asks for -284, which becomes 0.
        if (offset < 0) {
            offset = 0;
        }
        if (offset >= this.head.length()) {
            offset = this.head.length();
        }
        this.offset = offset;
        this.showPage();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // cancelCommand is on both boxes, so the screen is checked first; cancel from the jump box
        // returns to the editor without running the callback.
        if (displayable == this.textBox) {
            if (command == okCommand) {
                this.accepted = true;
                this.onAccept.run();
            } else if (command == nextCommand) {
                this.seek(this.offset + this.pageSize);
            } else if (command == prevCommand) {
                this.seek(this.offset - this.pageSize);
            } else if (command == jumpCommand) {
                // The jump box is built once and reused, and takes only numeric input.
                if (this.jumpBox == null) {
                    this.jumpBox = new TextBox("", "", 32, TextField.NUMERIC);
                    this.jumpBox.addCommand(goCommand);
                    this.jumpBox.addCommand(cancelCommand);
                    this.jumpBox.setCommandListener(this);
                }
                // The title shows the total length: after showPage head is empty, so prefix, page
                // and suffix are summed instead.
                this.jumpBox.setTitle(new StringBuffer().append(this.head.length() == 0 ? this.prefix.length() + this.textBox.size() + this.suffix.length() : this.head.length()).append(" ").append("Перейти...").toString());
                this.jumpBox.setString(Integer.toString(this.offset));
                this.display.setCurrent(this.jumpBox);
            } else if (command == cancelCommand) {
                this.accepted = false;
                this.onAccept.run();
            }
        }
        if (displayable == this.jumpBox) {
            if (command == goCommand) {
                int target = 0;
                boolean parsed = false;
                try {
                    // Empty or too-large input throws NumberFormatException, leaving parsed false
                    // so the page does not move.
                    target = Integer.parseInt(this.jumpBox.getString());
                    parsed = true;
                }
                catch (RuntimeException runtimeException) {
                }
                if (parsed) {
                    this.seek(target);
                }
                this.display.setCurrent(this.textBox);
                return;
            }
            // Any other jump-box command, here cancel, returns to the editor at the same page.
            this.display.setCurrent(this.textBox);
        }
    }
}
