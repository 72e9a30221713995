package app.help;

/**
 * Finishes the copier and shows its return screen.
 */
final class ScreenSwitchTask implements Runnable {
	private FileCopier	copier;

	public ScreenSwitchTask(FileCopier copier) {
		this.copier = copier;
	}

	public final void run() {
		// Finish runs before the switch, so the return screen appears only afterwards.
		FileCopier.finish(copier);
		FileCopier.getDisplay(copier).setCurrent(FileCopier.returnScreen(copier));
	}
}
