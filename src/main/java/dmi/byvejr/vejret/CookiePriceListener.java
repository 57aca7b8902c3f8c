package dmi.byvejr.vejret;

import android.content.DialogInterface;

class CookiePriceListener implements DialogInterface.OnClickListener {
	final DMIbyvejrActivity this$0;
	
	CookiePriceListener(final DMIbyvejrActivity this$0) {
		this.this$0 = this$0;
	}
	
	/**
	 * Opens the price dialog and keeps isFirstRun true, so onResume takes the first-run path
	 * again.
	 */
	public void onClick(final DialogInterface dialogInterface, int which) {
		this.this$0.showPrice();
		this.this$0.getSharedPreferences("localPreferences", 0).edit().putBoolean("isFirstRun", true).apply();
	}
}
