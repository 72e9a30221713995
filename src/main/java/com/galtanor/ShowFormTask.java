/*
 * Prepares the form before making it current, so it appears already filled.
 */
package com.galtanor;

final class ShowFormTask
implements Runnable {
    private MainController controller;

    public ShowFormTask(MainController origin, MainController controller) {
        this.controller = controller;
    }

    public final void run() {
        MainController.prepareForm(this.controller);
        MainController.getDisplay(this.controller).setCurrent(MainController.getForm(this.controller));
    }
}
