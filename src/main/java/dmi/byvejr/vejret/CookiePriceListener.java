/*
 * Handles a dialog button that opens the activity's price dialog and writes isFirstRun back as
 * true.
 */
package dmi.byvejr.vejret;

import android.content.Context;
import android.content.DialogInterface;

class CookiePriceListener implements DialogInterface.OnClickListener {
	final DMIbyvejrActivity activity;
	
	CookiePriceListener(final DMIbyvejrActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Opens the price dialog and keeps isFirstRun true, so onResume takes the first-run path
	 * again.
	 */
	public void onClick(final DialogInterface dialogInterface, int which) {
		// apply writes the flag asynchronously, so opening the dialog first has no effect on what
		// is stored.
		this.activity.showPrice();
		this.activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", true).apply();
	}
}
