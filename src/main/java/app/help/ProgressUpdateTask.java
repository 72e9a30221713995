package app.help;

import java.util.TimerTask;

/**
 * Updates the copier's gauge from its byte counter.
 */
final class ProgressUpdateTask extends TimerTask {
	private FileCopier	copier;

	public ProgressUpdateTask(FileCopier copier) {
		this.copier = copier;
	}

	public final void run() {
		// Shifting by 4 counts 16-byte units: 4096 bytes read show as 256.
		int i = (int) (FileCopier.counts(copier)[0] >> 4);
		FileCopier.gauge(copier).setValue(i);
	}
}
