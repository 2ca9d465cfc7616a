/*
 * Posted to the ScanAdapter's handler; calls its onLongClick for the pressed view.
 */
package org.syvolia.heiphossil;

public class ScanLongClickPoster implements Runnable {
	public final ScanLongPressTask task;

	public ScanLongClickPoster(ScanLongPressTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.adapter.onLongClick(task.view);
	}
}
