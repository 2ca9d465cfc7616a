/*
 * Background timer for one touch: it sleeps the platform long-press timeout plus 50 ms, then posts
 * a PlantLongClickPoster to the adapter's handler if a touch is still reported.
 */
package org.syvolia.heiphossil;

import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

public class PlantLongPressTask implements Runnable {
	public final PlantExpandableListAdapter adapter;
	public final View view;

	public PlantLongPressTask(PlantExpandableListAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public void run() {
		try {
			// An interrupt only cuts the wait short; the touch check still runs.
			Thread.sleep(ViewConfiguration.getLongPressTimeout() + 50);
		} catch (InterruptedException e) {
		}
		if (PlantExpandableListAdapter.isTouching(adapter)) {
			Log.i("Heiphoss", "Still touch On");
			PlantExpandableListAdapter.getHandler(adapter).post(new PlantLongClickPoster(this));
		}
	}

}
