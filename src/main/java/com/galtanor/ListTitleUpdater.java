/*
 * Keeps a list screen's title in step with its selection by polling on its own thread. Every 64 ms
 * it reads the selected index and rewrites the title only when that index changes, using the
 * matching vector entry. stop sets a volatile flag that ends the loop.
 */
package com.galtanor;

import java.util.Vector;

import javax.microedition.lcdui.List;

final class ListTitleUpdater
implements Runnable {
    private List list;
    private Vector items;
    private volatile boolean stopped;

    public ListTitleUpdater(MainController owner, List list, Vector items) {
        this.list = list;
        this.items = items;
    }

    public final void run() {
        // Starting at -1 makes any first real selection differ and set the title, while a list
        // reporting -1 leaves the title as it is.
        int i = -1;
        while (!this.stopped) {
            try {
                Thread.sleep(64L);
            }
            catch (InterruptedException interruptedException) {
            }
            int n = this.list.getSelectedIndex();
            if (n == i) continue;
            // An index with no matching vector entry gets a fixed placeholder title instead.
            if (n >= 0 && n < this.items.size()) {
                this.list.setTitle(this.items.elementAt(n).toString());
            } else {
                this.list.setTitle("??? ???");
            }
            i = n;
        }
    }

    public final void stop() {
        this.stopped = true;
    }
}
