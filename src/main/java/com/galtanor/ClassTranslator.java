/*
 * MIDlet that gives its Display and itself to a FileBrowser, runs that browser in startApp, and
 * exits whenever its own run method is called.
 */
package com.galtanor;

import app.help.FileBrowser;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ClassTranslator extends MIDlet implements Runnable {
    private FileBrowser translator;
    /**
     * Field initializers run before the constructor body, so display is already set when handed to
     * FileBrowser.
     */
    private Display display = Display.getDisplay(this);
    
    public ClassTranslator(){
        this.translator = new FileBrowser(display, this);
    }
    
    public void startApp() {
        translator.run();
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public void run() {
        this.destroyApp(false);
    }
}
