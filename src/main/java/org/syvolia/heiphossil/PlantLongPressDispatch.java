/*
 * Runnable that, when run, reads the stored task's adapter and view and calls that adapter's
 * onLongClick with the view.
 */
package org.syvolia.heiphossil;

public class PlantLongPressDispatch implements Runnable {
	public final PlantLongPressTask task;

	public PlantLongPressDispatch(PlantLongPressTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		
		task.adapter.onLongClick(task.view);
		
	}

}
