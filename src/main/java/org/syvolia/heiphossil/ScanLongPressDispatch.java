/*
 * Runnable that, when run, reads the stored scan task's adapter and view and calls that adapter's
 * onLongClick with the view.
 */
package org.syvolia.heiphossil;

public class ScanLongPressDispatch implements Runnable {
	public final ScanLongPressTask task;

	public ScanLongPressDispatch(ScanLongPressTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		
		task.adapter.onLongClick(task.view);
		
	}

}
