/*
 * Polls the list every 64 ms until stopped is set. Whenever the selected index changes, it shows
 * the matching item as the list title, or a placeholder when the index falls outside the vector.
 */
package app.help;

import java.util.Vector;

import javax.microedition.lcdui.List;

final class ListTitleUpdater implements Runnable {
    private List list;
    private Vector items;
    /**
     * Volatile, so a write from another thread is seen; the loop checks it only between sleeps.
     */
    volatile boolean stopped;
    public ListTitleUpdater(List list, Vector items) {
        this.list = list;
        this.items = items;
    }
    public final void run() {
        int lastIndex = -1;
        while (!stopped) {
            try {
                Thread.sleep(64);
            } catch (InterruptedException iex) {}
            int selectedIndex;
            if ((selectedIndex = list.getSelectedIndex()) != lastIndex) {
                if (-1 < selectedIndex && selectedIndex < items.size()) {
                    list.setTitle(items.elementAt(selectedIndex).toString());
                } else {
                    list.setTitle("??? ???");
                }
                lastIndex = selectedIndex;
            }
        }
    }
}
