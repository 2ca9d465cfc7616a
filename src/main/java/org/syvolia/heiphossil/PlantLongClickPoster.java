/*
 * Posted to the adapter's handler, so it calls onLongClick for the pressed view on that handler's
 * thread.
 */
package org.syvolia.heiphossil;

public class PlantLongClickPoster implements Runnable {
	public final PlantLongPressTask task;

	public PlantLongClickPoster(PlantLongPressTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.adapter.onLongClick(task.view);
	}
}
