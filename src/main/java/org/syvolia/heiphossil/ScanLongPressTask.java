/*
 * Counterpart of PlantLongPressTask for ScanAdapter: it waits the long-press timeout plus 50 ms,
 * then posts a ScanLongClickPoster if touching is still set.
 */
package org.syvolia.heiphossil;

import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

public class ScanLongPressTask implements Runnable {
	public final ScanAdapter adapter;
	public final View view;

	public ScanLongPressTask(ScanAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(ViewConfiguration.getLongPressTimeout() + 50);
		} catch (InterruptedException e) {
		}
		if (adapter.touching == true) {
			Log.i("Heiphoss", "Still touch On");
			adapter.handler.post(new ScanLongClickPoster(this));
		}
	}

}
