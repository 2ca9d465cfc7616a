/*
 * Asks the user to confirm a command with a yes/no alert dialog quoting the parameter's text for
 * the given value; Yes passes this runnable to ConfirmClickListener, while No only closes the
 * dialog.
 */
package org.syvolia.heiphossil;

import android.app.AlertDialog;

public class ConfirmCommandRunnable extends ConfirmRunnable {

	public ConfirmCommandRunnable(MainActivity activity, Parameter parameter, int value) {
		// The three arguments are kept by ConfirmRunnable and read back in run() as inherited
		// fields.
		super(activity, parameter, value);
	}

	@Override
	public void run() {
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(activity.getString(R.string.implement_command))
			.setMessage(activity.getString(R.string.confirm_command) + " \"" + parameter.getEdit(value) + "\"?")
			.setPositiveButton(activity.getString(R.string.Yes),
				new ConfirmClickListener(this))
			.setNegativeButton(activity.getString(R.string.No), null)
			.show();
	}
}
