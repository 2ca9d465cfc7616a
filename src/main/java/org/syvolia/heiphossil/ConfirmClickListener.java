/*
 * Applies a confirmed value: on click it writes the stored value into the parameter and marks the
 * parameter as both modified and user-changed.
 */
package org.syvolia.heiphossil;

import android.content.DialogInterface;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final ConfirmRunnable runnable;

	public ConfirmClickListener(ConfirmRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		runnable.parameter.setValue(runnable.value);
		runnable.parameter.modified = true;
		runnable.parameter.isUserChanged = true;
	}
}
