/*
 * Edits text longer than one field by showing a window of at most pageStep characters starting at
 * caret, keeping the text before it in leadingText and the text after it in trailingText.
 * updateView splits the whole text held in fullText into these three parts and empties fullText.
 * seek joins the parts back, including the possibly edited window, before splitting again at a new
 * caret. getText joins the parts without changing state, and the OK and cancel commands set
 * confirmed and run exitAction.
 */
package app.help;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class TextEditor implements CommandListener {
    private Display display;
    private Runnable exitAction;
    private TranslatorForm editorForm;
    private TranslatorForm gotoForm;
    private int maxSize;
    private int pageStep;
    private int caret;
    private boolean confirmed;
	private StringBuffer fullText;
	private StringBuffer leadingText;
	private StringBuffer trailingText;
    private static Command confirmGotoCommand = new Command("Перейти!", Command.SCREEN, 4);
    private static Command okCommand = new Command("ОК", Command.SCREEN, 1);
    private static Command nextCommand = new Command("След. окно", Command.SCREEN, 2);
    private static Command prevCommand = new Command("Пред. окно", Command.SCREEN, 3);
    private static Command gotoCommand = new Command("Перейти...", Command.SCREEN, 4);
    private static Command cancelCommand = new Command("Отмена", Command.SCREEN, 5);

    public TextEditor(Display display, Runnable exitAction) {
        this.display = display;
        this.exitAction = exitAction;
        editorForm = new TranslatorForm("Редактор", "");
        maxSize = editorForm.getMaxSize();
        // The window moves by three quarters of the field capacity; with a capacity of 1000, each
        // step is 750.
        pageStep = maxSize * 3 / 4;
        editorForm.addCommand(okCommand);
        editorForm.addCommand(nextCommand);
        editorForm.addCommand(prevCommand);
        editorForm.addCommand(gotoCommand);
        editorForm.addCommand(cancelCommand);
        editorForm.setCommandListener(this);
        fullText = new StringBuffer();
        leadingText = new StringBuffer();
        trailingText = new StringBuffer();
    }

    public final void show() {
        // Cleared on every show so that an earlier OK is not reported for this session.
        confirmed = false;
        display.setCurrent(editorForm);
    }

    public final void setText(String str) {
        System.out.println(str);
        // All three parts are cleared because updateView appends to leadingText and trailingText
        // rather than replacing them.
        fullText.setLength(0);
        leadingText.setLength(0);
        trailingText.setLength(0);
        fullText.append(str);
        caret = 0;
        updateView();
    }

    public final String getText() {
        return new StringBuffer().append(leadingText.toString()).append(editorForm.getText()).append(trailingText.toString()).toString();
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Needs fullText to hold the whole text and both side buffers to be empty. For example, with
     * length 2000, caret 750 and step 750, leading gets 0 to 750, the field 750 to 1500 and
     * trailing 1500 to 2000, and the title starts with 750/2000.
     */
    private void updateView() {
        String old = fullText.toString();
        fullText.setLength(0);
        leadingText.append(old.substring(0, caret));
        int end;
        // The last window may be shorter than pageStep.
        if ((end = caret + pageStep) > old.length()) {
            end = old.length();
        }
        System.out.println(new StringBuffer().append(caret).append(" ").append(end).toString());
        trailingText.append(old.substring(end));
        editorForm.setText(old.substring(caret, end));
        editorForm.setTitle(new StringBuffer().append(caret).append("/").append(old.length()).append(" Редактор").toString());
    }

    /**
     * The field text goes between the side buffers, so edits in the window are kept. The target is
     * clamped to 0 through the length, and a caret at the length gives an empty window.
     */
    private void seek(int pos) {
        fullText.append(leadingText.toString());
        leadingText.setLength(0);
        String old = trailingText.toString();
        trailingText.setLength(0);
        fullText.append(editorForm.getText()).append(old);
        if (pos < 0) pos = 0;
        if (pos >= fullText.length()) pos = fullText.length();
        caret = pos;
        updateView();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == editorForm) {
            if (command == okCommand) {
                confirmed = true;
                this.exitAction.run();
            } else if (command == nextCommand) {
                seek(caret + pageStep);
            } else if (command == prevCommand) {
                seek(caret - pageStep);
            } else if (command == gotoCommand) {
                if (gotoForm == null) {
                    gotoForm = new TranslatorForm("", "");
                    gotoForm.addCommand(confirmGotoCommand);
                    gotoForm.addCommand(cancelCommand);
                    gotoForm.setCommandListener(this);
                }
                // Outside seek, fullText is empty, so the total is the sum of both side buffers
                // and the field's current length.
                gotoForm.setTitle((fullText.length() == 0 ?
                								leadingText.length() + editorForm.size() + trailingText.length() :
                								fullText.length())
                						+ " Перейти...");
                gotoForm.setText(Integer.toString(caret));
                display.setCurrent(gotoForm);
            } else if (command == cancelCommand) {
                confirmed = false;
                this.exitAction.run();
            }
        }
        // cancelCommand is shared with the editor form, so here it falls into the else branch and
        // only returns to the editor.
        if (displayable == this.gotoForm) {
            if (command == confirmGotoCommand) {
                int gp = 0;
                boolean parsed = false;
                try {
                    gp = Integer.parseInt(gotoForm.getText());
                    parsed = true;
                } catch (RuntimeException iex) {}
                // Unparsable input leaves the window where it was; out-of-range numbers are
                // clamped by seek.
                if (parsed) seek(gp);
                display.setCurrent(editorForm);
            } else {
                display.setCurrent(editorForm);
            }
        }
    }
}
