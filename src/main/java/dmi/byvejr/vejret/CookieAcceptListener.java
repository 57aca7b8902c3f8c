package dmi.byvejr.vejret;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class CookieAcceptListener implements DialogInterface.OnClickListener {
	final SharedPreferences val$prefs;
	
	CookieAcceptListener(final SharedPreferences val$prefs) {
		this.val$prefs = val$prefs;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {
		// Clears isFirstRun, so onResume stops calling showCookies.
		this.val$prefs.edit().putBoolean("isFirstRun", false).apply();
	}
}
