/*
 * Dialog button handler that opens the city search screen for a result, then sets the search-city
 * beta warning flag on the shared WeatherData.
 */
package dmi.byvejr.vejret.graphs;

import android.content.DialogInterface;
import android.content.Intent;

import dmi.byvejr.vejret.GetWorldCityDmi;
import dmi.byvejr.vejret.data.WeatherData;

class GraphSearchCityClickListener implements
		DialogInterface.OnClickListener {

	@Override
	public void onClick(final DialogInterface dialog, final int i) {

		// Open the city search

		final Intent intent = new Intent(this.weatherData.getMainActivity(),
				GetWorldCityDmi.class);
		this.weatherData.getMainActivity().startActivityForResult(intent,
				WeatherData.ACTIVITY_GET_WORLD_CITY_DMI);

		this.weatherData.setSearchCityWarnBeta(true);
	}

	/**
	 * Must be assigned before the dialog is clicked, since onClick reads both the activity and the
	 * flag through it.
	 */
	WeatherData weatherData;
}
