/*
 * Clears the isFirstRun flag in the given preferences when its dialog button is clicked.
 */
package dmi.byvejr.vejret;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class CookieAcceptListener implements DialogInterface.OnClickListener {
	final SharedPreferences prefs;
	
	CookieAcceptListener(final SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {
		// Clears isFirstRun, so onResume stops calling showCookies.
		this.prefs.edit().putBoolean("isFirstRun", false).apply();
	}
}
