/*
 * Finishes an edit. If the editor was accepted, its text replaces the entry at the edit index,
 * then the list is shown again and a new thread runs the title updater.
 */
package com.galtanor;

final class SaveAndReturnTask
implements Runnable {
    private MainController controller;
    private final MainController origin;

    public SaveAndReturnTask(MainController origin, MainController controller) {
        this.origin = origin;
        this.controller = controller;
    }

    public final void run() {
        if (MainController.getEditor(this.controller).isAccepted()) {
            String value = MainController.getEditor(this.controller).getText();
            // The list and the vector are written at the same index, so the title updater's lookup
            // by selected index stays in step.
            MainController.getList(this.controller).set(MainController.getEditIndex(this.origin), value, null);
            MainController.getItems(this.controller).setElementAt(value, MainController.getEditIndex(this.origin));
        }
        MainController.getDisplay(this.controller).setCurrent(MainController.getList(this.controller));
        new Thread(MainController.getTitleUpdater(this.controller)).start();
    }
}
