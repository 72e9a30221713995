/*
 * If the editor was confirmed, stores its text at the edited index in both the list and the items
 * vector; then always shows the list and starts a new title-updater thread.
 */
package app.help;

final class ItemSaveTask implements Runnable {
    private FileCopier owner;
    public ItemSaveTask(FileCopier owner) {
        this.owner = owner;
    }
    public final void run() {
        if (FileCopier.getEditor(owner).isConfirmed()) {
            String text = FileCopier.getEditor(owner).getText();
            FileCopier.getList(owner).set(FileCopier.getEditIndex(owner), text, null);
            FileCopier.getItems(owner).setElementAt(text, FileCopier.getEditIndex(owner));
        }
        FileCopier.getDisplay(owner).setCurrent(FileCopier.getList(owner));
        (new Thread(FileCopier.getTitleUpdater(owner))).start();
    }
}
