package dmi.byvejr.vejret;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class DMIbyvejrActivity$15 implements DialogInterface.OnClickListener {
	final SharedPreferences val$prefs;
	
	DMIbyvejrActivity$15(final SharedPreferences val$prefs) {
		this.val$prefs = val$prefs;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {
		// Clears isFirstRun, so onResume stops calling showCookies.
		this.val$prefs.edit().putBoolean("isFirstRun", false).apply();
	}
}
