package com.galtanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEditor
implements CommandListener {
    /**
     * These commands are static and shared by all editors; cancelCommand also sits on the jump
     * box.
     */
    private static Command okCommand = new Command("\u041f\u0440\u0438\u043d\u044f\u0442\u044c", 1, 1);
    private static Command nextCommand = new Command("\u0421\u043b\u0435\u0434. \u043e\u043a\u043d\u043e", 1, 2);
    private static Command prevCommand = new Command("\u041f\u0440\u0435\u0434. \u043e\u043a\u043d\u043e", 1, 3);
    private static Command jumpCommand = new Command("\u041f\u0435\u0440\u0435\u0439\u0442\u0438...", 1, 4);
    private static Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", 1, 5);
    private Display display;
    private Runnable onAccept;
    private TextBox textBox;
    private int maxSize;
    private int pageSize;
    private int offset;
    private boolean accepted;
    private StringBuffer head;
    private StringBuffer prefix;
    private StringBuffer suffix;
    private static Command goCommand = new Command("\u041f\u0435\u0440\u0435\u0439\u0442\u0438!", 1, 4);
    private TextBox jumpBox;

    public TextEditor(Display display, Runnable onAccept) {
        this.display = display;
        this.onAccept = onAccept;
        this.textBox = new TextBox("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440", "", 512, 0);
        // getMaxSize may be below the requested 512. A page takes three quarters of the real limit
        // (512 gives 384), which leaves room to type inside a page.
        this.maxSize = this.textBox.getMaxSize();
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

    /**
     * Resets the result so isAccepted reflects only this editing session.
     */
    public final void show() {
        this.accepted = false;
        this.display.setCurrent(this.textBox);
    }

    public final void setText(String text) {
        System.out.println(text);
        // The whole text goes into head and showPage splits it, so prefix and suffix must start
        // empty.
        this.head.setLength(0);
        this.prefix.setLength(0);
        this.suffix.setLength(0);
        this.head.append(text);
        this.offset = 0;
        this.showPage();
    }

    /**
     * Rebuilds the full text from its three parts, including any typing in the box.
     */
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
        // Expects head to hold the whole text, prefix and suffix to be empty, and offset to be
        // within the length. Afterwards head is empty again.
        String string = this.head.toString();
        this.head.setLength(0);
        this.prefix.append(string.substring(0, this.offset));
        // The page end is clamped to the text length, so the last page can be short or empty.
        int n = this.offset + this.pageSize;
        if (n > string.length()) {
            n = string.length();
        }
        System.out.println(new StringBuffer().append(this.offset).append(" ").append(n).toString());
        this.suffix.append(string.substring(n));
        this.textBox.setString(string.substring(this.offset, n));
        this.textBox.setTitle(new StringBuffer().append(this.offset).append("/").append(string.length()).append(" \u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440").toString());
    }

    // Joins the text back together and shows the page starting at the given offset.
    private void seek(int offset) {
        TextEditor editor;
        int n = offset;
        editor = this;
        // Joins prefix, box contents and suffix back into head in that order, so edits made in the
        // box are kept.
        editor.head.append(editor.prefix.toString());
        editor.prefix.setLength(0);
        String string = editor.suffix.toString();
        editor.suffix.setLength(0);
        editor.head.append(editor.textBox.getString()).append(string);
        // Clamps the target to 0..length. A target at the end, for example next on the last page,
        // shows an empty page.
        if (n < 0) {
            n = 0;
        }
        if (n >= this.head.length()) {
            n = this.head.length();
        }
        this.offset = n;
        this.showPage();
    }

    public final void commandAction(Command command, Displayable displayable) {
        int n;
        if (displayable == this.textBox) {
            if (command == okCommand) {
                this.accepted = true;
                // onAccept runs for both OK and cancel, and the callback tells them apart with
                // isAccepted.
                this.onAccept.run();
            } else if (command == nextCommand) {
                this.seek(this.offset + this.pageSize);
            } else if (command == prevCommand) {
                this.seek(this.offset - this.pageSize);
            } else if (command == jumpCommand) {
                TextEditor editor = this;
                // The jump box is built once and reused. Its constraint 2 allows only numeric
                // input.
                if (this.jumpBox == null) {
                    editor.jumpBox = new TextBox("", "", 32, 2);
                    editor.jumpBox.addCommand(goCommand);
                    editor.jumpBox.addCommand(cancelCommand);
                    editor.jumpBox.setCommandListener(editor);
                }
                TextBox box = editor.jumpBox;
                StringBuffer title = new StringBuffer();
                TextEditor source = editor;
                // Shows the total text length. Outside seek and setText head is empty, so the
                // three parts are summed.
                box.setTitle(title.append(editor.head.length() == 0 ? source.prefix.length() + source.textBox.size() + source.suffix.length() : source.head.length()).append(" ").append("\u041f\u0435\u0440\u0435\u0439\u0442\u0438...").toString());
                editor.jumpBox.setString(Integer.toString(editor.offset));
                editor.display.setCurrent(editor.jumpBox);
            } else if (command == cancelCommand) {
                this.accepted = false;
                this.onAccept.run();
            }
        }
        // Any command here other than go, including the shared cancel, just returns to the editor.
        if (displayable == this.jumpBox) {
            if (command == goCommand) {
                n = 0;
                boolean bl = false;
                try {
                    n = Integer.parseInt(this.jumpBox.getString());
                    bl = true;
                }
                catch (RuntimeException runtimeException) {
                }
                // Unparsable input is ignored, and the editor stays at its current page.
                if (bl) {
                    this.seek(n);
                }
                this.display.setCurrent(this.textBox);
                return;
            }
            this.display.setCurrent(this.textBox);
        }
    }
}
