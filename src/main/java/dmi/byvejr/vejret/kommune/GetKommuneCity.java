/*
 * Screen that lists the saved entries and lets the user add more through a Denmark-only city
 * search. onCreate builds the list adapter, which loads its rows from shared preferences, and
 * wires the search button. When the search returns, onActivityResult adds the chosen number and
 * name to the stored map and installs a fresh adapter so that the new row appears.
 */
package dmi.byvejr.vejret.kommune;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.collection.ArrayMap;

import dmi.byvejr.vejret.GetWorldCityDmi;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import java.util.ArrayList;

public class GetKommuneCity extends ListActivity {

	/**
	 * Set in onCreate and used by the inner classes to reach the activity.
	 */
	GetKommuneCity activity = null;

	/**
	 * The adapter reads its rows from the stored map, so the list delivered here is cleared rather
	 * than shown.
	 */
	private final RemoteKommuneTask.RemoteKommuneListener kommuneListener = new RemoteKommuneTask.RemoteKommuneListener() {

		@Override
		public void onRemoteKommuneComplete(ArrayList<String[]> listKommune) {

			listKommune.clear();
			CheckboxListAdapter adapter = new CheckboxListAdapter(
					GetKommuneCity.this.activity.getApplicationContext(),
					getLayoutInflater(), listKommune);
			getListView().setAdapter(adapter);

		}
	};

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {

		// Returns early when the search was cancelled or sent back no extras.
		if (intent == null || intent.getExtras() == null) {

			return;
		}

		String result = intent.getExtras().getString(
				"dmi.byvejr.vejret.enteredNumber");
		// An empty or missing number is ignored. Reusing a number that is already stored replaces
		// its name.
		if ((result != null) && (result.length() > 0)) {
			String kommunename = intent.getExtras().getString(
					"dmi.byvejr.vejret.enteredName");

			Log.d("dmi", "result" + result);
			Log.d("dmi", "resultname" + kommunename);

			// Saving before the adapter is rebuilt matters, because the new adapter reloads the
			// map from preferences.
			ArrayMap<String, String> kommuneMap = CheckboxListAdapter.loadMap(this);
			kommuneMap.put(result, kommunename);
			CheckboxListAdapter.saveMap(kommuneMap, this);

			ArrayList<String[]> listKommune = new ArrayList<>();
			listKommune.clear();
			CheckboxListAdapter adapter = new CheckboxListAdapter(
					GetKommuneCity.this.activity.getApplicationContext(),
					getLayoutInflater(), listKommune);
			getListView().setAdapter(adapter);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.MyCustomTheme);

		this.activity = this;
		setContentView(R.layout.activity_checkbox);

		Button goBtn = (Button) findViewById(R.id.btnSearch);
		goBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				final Intent intent = new Intent(GetKommuneCity.this.activity,
						GetWorldCityDmi.class);
				// The "denmark" extra asks the search screen for Danish results; the pick comes
				// back through onActivityResult.
				intent.putExtra("denmark", true);
				GetKommuneCity.this.activity.startActivityForResult(intent,
						WeatherData.ACTIVITY_GET_WORLD_CITY_DMI);

			}
		});

		// Populating list
		ArrayList<String[]> listKommune = new ArrayList<>();
		listKommune.clear();
		CheckboxListAdapter adapter = new CheckboxListAdapter(
				this.activity.getApplicationContext(), getLayoutInflater(),
				listKommune);
		getListView().setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
