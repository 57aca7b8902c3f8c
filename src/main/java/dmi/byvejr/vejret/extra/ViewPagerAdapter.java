/*
 * Supplies the tab fragments for a ViewPager2. createFragment maps each position to a tab type
 * using the main activity's position constants. It hands the new fragment the shared WeatherData,
 * registers the fragment back on that data object and keeps the latest instance in a field. Any
 * position that matches none of the constants gets the radar tab, and the tab count comes from the
 * constructor.
 */
package dmi.byvejr.vejret.extra;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.WeatherFragment;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.graphs.Graph;

public class ViewPagerAdapter extends FragmentStateAdapter {
	/**
	 * Number of pages reported to ViewPager2, as given to the constructor.
	 */
	int itemCount;
	CharSequence tabTitles[];
	WeatherFragment weatherFragment = null;
	DmiHourTab hourTabFragment = null;
	YrTab yrTabFragment = null;
	YrDayTab yrDayTabFragment = null;
	Graph graphTabFragment = null;
	WebViewRadar radarTabFragment = null;
	WeatherData weatherData;

	public ViewPagerAdapter(FragmentActivity activity, CharSequence mTitles[],
							int mNumbOfTabs, WeatherData data) {
		super(activity);
		this.tabTitles = mTitles;
		this.itemCount = mNumbOfTabs;
		weatherData = data;
	}

	private Boolean graph = true;

	/**
	 * FragmentStateAdapter may call this again for a position after its fragment was destroyed, so
	 * each call creates a new instance and registers it on weatherData again, replacing the
	 * earlier reference.
	 */
	@Override
	public Fragment createFragment(int position) {
		if (position == DMIbyvejrActivity.DMI_OLD) {
			weatherFragment = new WeatherFragment();
			weatherFragment.setWeatherData(weatherData);
			weatherData.setWeatherFragment(weatherFragment);
			return weatherFragment;
		}
		if (position == DMIbyvejrActivity.FIVEDAYS) {
			yrDayTabFragment = new YrDayTab();
			yrDayTabFragment.setWeatherData(weatherData);
			weatherData.setYrDayTabFragment(yrDayTabFragment);
			return yrDayTabFragment;
		}

		if (position == DMIbyvejrActivity.DMI_TABLE) {
			hourTabFragment = new DmiHourTab();
			hourTabFragment.setWeatherData(weatherData);
			weatherData.setHourTabFragment(hourTabFragment);
			return hourTabFragment;
		}

		if (position == DMIbyvejrActivity.YR_TABLE) {
			yrTabFragment = new YrTab();
			yrTabFragment.setWeatherData(weatherData);
			weatherData.setYrTabFragment(yrTabFragment);
			return yrTabFragment;
		}
		else if (position == DMIbyvejrActivity.DMI_YR) {
			graphTabFragment = new Graph();
			graphTabFragment.setWeatherData(weatherData);
			weatherData.setGraphTabFragment(graphTabFragment);
			return graphTabFragment;
		} else {
			radarTabFragment = new WebViewRadar();
			radarTabFragment.setWeatherData(weatherData);
			weatherData.setTabRadarFragment(radarTabFragment);
			return radarTabFragment;
		}

	}

	@Override
	public int getItemCount() {
		return itemCount;
	}
}
