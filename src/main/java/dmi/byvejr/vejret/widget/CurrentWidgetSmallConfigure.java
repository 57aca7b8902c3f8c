/*
 * Configuration screen for a current-weather widget: the user picks a location by postal-code
 * keypad, city search or GPS, and sets an auto-update interval. Each choice is stored in
 * SharedPreferences under a key prefix followed by the widget id. onCreate reads the id, shows a
 * two-row list (location, interval) and opens the location chooser at once. Pressing back runs
 * shutdown, which turns an entered postal code into a city name through a bundled CSV, saves the
 * prefix and uncertainty flag, broadcasts an update for this widget and returns RESULT_OK with its
 * id. myapp is the activity itself, set in onCreate.
 */
package dmi.byvejr.vejret.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import dmi.byvejr.vejret.GetCity;
import dmi.byvejr.vejret.NumberClickListener;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.mobileservices.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

public class CurrentWidgetSmallConfigure extends ListActivity {

	/**
	 * Keys get the widget id appended, so "interval_" for widget 42 becomes "interval_42" and each
	 * widget keeps its own settings.
	 */
	private static final String PREF_ALARM_KEY = "alarm_";
	private static final String PREF_CITY_KEY = "city_";
	private static final String PREF_INTERVAL_KEY = "interval_";
	private static final String PREF_LAT_KEY = "lat_";
	private static final String PREF_LONG_KEY = "long_";
	private static final String PREF_PREFIX_KEY = "prefix_";
	private static final String PREF_USIKKERHED_KEY = "usikkerhed_";
	private CurrentWidgetSmallConfigure myapp = null;
	private final static int ACTIVITY_GET_WORLD_CITY  = 10;
	private Dialog numberDialog;
	private TextView numberText;
	private View viewNumber = null;
	private String enteredNumber;
	protected AlertDialog warningDialog;

	/**
	 * Request code for the GetCity search; results come back in onActivityResult.
	 */
	public final int WIDGET_CITY = 1;
	/**
	 * Stays 0 when the launch intent has no extras; 0 equals
	 * AppWidgetManager.INVALID_APPWIDGET_ID, so onCreate then finishes.
	 */
	int widgetId = 0;
	private Dialog dialog = null;

	/**
	 * Offers keypad entry, city search or GPS as items 0, 1 and 2.
	 */
	private void chooseBy() {
		CharSequence[] items = new CharSequence[3];
		items[0] = myapp.getString(R.string.through_post);
		items[1] = myapp.getString(R.string.search_danish_city);
		items[2] = myapp.getString(R.string.use_gps);

		LocationManager locationManager = (LocationManager) myapp.getSystemService(Context.LOCATION_SERVICE);
		boolean googelPlay = servicesConnected(myapp);
		// The GPS label becomes a warning text when the services check fails or when neither GPS
		// nor network location is enabled; the item can still be chosen.
		if (!googelPlay) {
			items[2] = myapp.getString(R.string.warning_weather_gps);
		} else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				items[2] = myapp.getString(R.string.warning_weather_gps);
			}
		}
		new AlertDialog.Builder(myapp)
				.setTitle(myapp.getString(R.string.select_weather_method))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 opens the keypad, and item 1 starts GetCity with the widget CSV
						// and waits for its result.
						if (item == 0) {
							enterPostnummer();
						} else if (item == 1) {
							Intent i = new Intent(myapp,
									GetCity.class);
							i.putExtra("csvfile", "postnumre_widget.csv");
							myapp.startActivityForResult(i, WIDGET_CITY);
						}
						else if (item == 2) {
							//use_gps
							enteredNumber = null;
							// GPS clears the stored prefix, because putString with null removes
							// the key, and marks the location uncertain. enteredNumber is left
							// null, so shutdown saves uncertainty true again unless the services
							// check fails.
							savePrefix(myapp.getApplicationContext(), myapp.widgetId, null);
							saveUncertainty(myapp.getApplicationContext(), myapp.widgetId, true);
						}
					}
				}).create().show();
	}

	/**
	 * Builds a keypad dialog from a fresh layout. The digit buttons get NumberClickListener
	 * instances with their digit and this view, and the delete button gets Sletclicked.
	 */
	private void enterPostnummer() {
		numberDialog = new Dialog(myapp);
		LayoutInflater inflater = (LayoutInflater) myapp
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewNumber = inflater.inflate(R.layout.numberpads, null);
		numberText = viewNumber.findViewById(R.id.number);
		numberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clears the shared static copy of the typed digits, which Sletclicked keeps in step.
		WeatherData.enteredNumberWidget = "";
		Button mButton0 = viewNumber.findViewById(R.id.n0);
		mButton0.setOnClickListener(new NumberClickListener("0", viewNumber));
		Button mButton1 = viewNumber.findViewById(R.id.n1);
		mButton1.setOnClickListener(new NumberClickListener("1", viewNumber));
		Button mButton2 = viewNumber.findViewById(R.id.n2);
		mButton2.setOnClickListener(new NumberClickListener("2", viewNumber));
		Button mButton3 = viewNumber.findViewById(R.id.n3);
		mButton3.setOnClickListener(new NumberClickListener("3", viewNumber));
		Button mButton4 = viewNumber.findViewById(R.id.n4);
		mButton4.setOnClickListener(new NumberClickListener("4", viewNumber));
		Button mButton5 = viewNumber.findViewById(R.id.n5);
		mButton5.setOnClickListener(new NumberClickListener("5", viewNumber));
		Button mButton6 = viewNumber.findViewById(R.id.n6);
		mButton6.setOnClickListener(new NumberClickListener("6", viewNumber));
		Button mButton7 = viewNumber.findViewById(R.id.n7);
		mButton7.setOnClickListener(new NumberClickListener("7", viewNumber));
		Button mButton8 = viewNumber.findViewById(R.id.n8);
		mButton8.setOnClickListener(new NumberClickListener("8", viewNumber));
		Button mButton9 = viewNumber.findViewById(R.id.n9);
		mButton9.setOnClickListener(new NumberClickListener("9", viewNumber));
		Button mButtonSlet = viewNumber.findViewById(R.id.slet);
		mButtonSlet.setOnClickListener(Sletclicked);
		numberDialog.setContentView(viewNumber);
		numberDialog.setCancelable(true);
		enteredNumber = "";
		// Also attaches the watcher that closes the dialog once four characters are shown.
		setText(enteredNumber);
		InputMethodManager imm = (InputMethodManager) myapp
				.getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for the number field's window.
		imm.hideSoftInputFromWindow(numberText.getWindowToken(), 0);
		numberDialog.show();
	}

	/**
	 * Removes the last typed character, for example "123" becomes "12", and leaves an empty entry
	 * unchanged. It then writes the text back to the field, where the watcher re-reads it, and
	 * mirrors it into WeatherData.enteredNumberWidget.
	 */
	private View.OnClickListener Sletclicked = new View.OnClickListener() {
		public void onClick(View v) {
			if (enteredNumber.length() > 0)
				enteredNumber = enteredNumber.substring(0,
						(enteredNumber.length() - 1));
			((TextView) viewNumber.findViewById(R.id.number)).setText(enteredNumber);
			WeatherData.enteredNumberWidget = enteredNumber;
		}};

	/**
	 * Returns milliseconds, with 3,600,000 (one hour) when nothing is stored yet. A null context
	 * gives 0, which the list shows as no auto update.
	 */
	static int getInterval(Context context, int widgetId) {
		if(context == null)
			return 0;

		SharedPreferences prefs = context.getSharedPreferences(WeatherData.PREFS_NAME_CURRENT, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_INTERVAL_KEY + widgetId, 60 * 60 * 1000);
	}

	static void savePrefix(Context context, int widgetId, String Prefix) {
		if(context == null)
			return;
		// apply() writes in the background, so a read made straight afterwards in the same process
		// still sees the new value through the in-memory SharedPreferences.
		SharedPreferences prefs = context.getSharedPreferences(WeatherData.PREFS_NAME_CURRENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_PREFIX_KEY + widgetId, Prefix);
		editor.apply();
	}

	static void saveInterval(Context context, int widgetId, int interval) {
		if(context == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(WeatherData.PREFS_NAME_CURRENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_INTERVAL_KEY + widgetId, interval);
		editor.apply();
	}

	static void saveUncertainty(Context context, int widgetId, boolean uncertainty) {
		if(context == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(WeatherData.PREFS_NAME_CURRENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_USIKKERHED_KEY + widgetId, uncertainty);
		editor.apply();
	}

	private static boolean servicesConnected(Context context) { // Service connection
		return new Utility().isServiceConnected(context);
	}

	/**
	 * Rebuilds the two rows; their order matches the positions that onListItemClick handles.
	 */
	private void updateDisplay() {
		final Context context = myapp.getApplicationContext();
		List<Map<String,String>> entries = new ArrayList<>();
		Map<String,String> map = new HashMap<>();
		map.put("text1", myapp.getString(R.string.select_new_city));
		entries.add(map);

		map = new HashMap<>();
		int interval = getInterval(context, myapp.widgetId);
		map.put("text1", myapp.getString(R.string.update_interval));
		if (interval == 0) {
			map.put("text2", myapp.getString(R.string.no_auto_update));
		} else {
			// Splits milliseconds into hours and minutes, for example 5,400,000 gives 1 hour and
			// (5,400,000 − 3,600,000) / 60,000 = 30 minutes.
			int hrs = interval / (1000 * 60 * 60);
			int min = (interval - hrs * 1000 * 60 * 60) / (1000 * 60);
			map.put("text2", myapp.getString(R.string.update_interval) + ": "+hrs+" "+myapp.getString(R.string.hours_and)+" "+min+" " + myapp.getString(R.string.minutes));
		}
		entries.add(map);
		SimpleAdapter adapter = new SimpleAdapter(
				myapp,
				entries,
				R.layout.my_simple_list_two_line_widget,
				new String[] { "text1", "text2" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		myapp.setListAdapter(adapter);
	}


	/**
	 * Called by the text watcher after four digits, so the list is refreshed when the keypad
	 * closes.
	 */
	public void dismissDialog() {
		if (numberDialog != null)
			numberDialog.dismiss();
		updateDisplay();
	}

	/**
	 * The picker with the id min_picker holds hours and max_picker holds minutes.
	 */
	void showIntervalPicker() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View contentView = layoutInflater.inflate(R.layout.number_picker_dialog, null);
		final NumberPicker hoursPicker = (NumberPicker) contentView.findViewById(R.id.min_picker);

		int interval = getInterval(myapp.getApplicationContext(),myapp.widgetId);
		// Uses the same split as updateDisplay so the pickers open at the stored value.
		int hrs = interval / (1000 * 60 * 60);
		int min = (interval - hrs * 1000 * 60 * 60) / (1000 * 60);

		// The hours range 0–24 and minutes range 0–59 give at most 89,940,000 ms, well within int
		// range.
		hoursPicker.setMaxValue(24);
		hoursPicker.setMinValue(0);
		hoursPicker.clearFocus();
		hoursPicker.setValue(hrs);
		final NumberPicker minutesPicker = (NumberPicker) contentView.findViewById(R.id.max_picker);
		minutesPicker.setMaxValue(59);
		minutesPicker.setMinValue(0);
		minutesPicker.setValue(min);
		minutesPicker.clearFocus();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(myapp.getString(R.string.no_auto_text));
		builder.setView(contentView);

		builder.setPositiveButton(myapp.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Converts the picks to milliseconds, for example 2 h 15 min gives 7,200,000 +
				// 900,000 = 8,100,000.
				int time = hoursPicker.getValue()*60*1000*60+minutesPicker.getValue()*60*1000;
				saveInterval(myapp.getApplicationContext(), myapp.widgetId, time);
				// The value is saved before this check. Since picks are whole minutes, any nonzero
				// choice under one hour, 59 minutes at most, shows the warning. 0 means no auto
				// update and shows none.
				if ((time < (60*60*1000-1)) && (time != 0)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(myapp);
					builder.setTitle(myapp.getString(R.string.warning));
					builder.setMessage(myapp.getString(R.string.warning_widget_message));
					builder.setPositiveButton(myapp.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});
					warningDialog = builder.create();
					warningDialog.show();
				}
				updateDisplay();
			}
		});
		builder.setNegativeButton(myapp.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The presence check uses the enteredNumber extra, but the value
		// comes from the city extra. A missing or empty city leaves the stored prefix unchanged.
		if (requestCode == WIDGET_CITY) {
			if (resultCode == RESULT_OK) {
				if(data.hasExtra("dmi.byvejr.vejret.enteredNumber")) {
					// Both request codes store the city the same way and set it as enteredNumber.
					// shutdown still looks that text up in the CSV's first column and saves it
					// unchanged when no row matches.
					String city = data.getExtras().getString("dmi.byvejr.vejret.city");
					if( city != null && city.length() > 0) {
						enteredNumber = city;
						savePrefix(this, widgetId, city);
					}
				}
			}
		}
		if (requestCode == ACTIVITY_GET_WORLD_CITY) {
			if (resultCode == RESULT_OK) {
				if(data.hasExtra("dmi.byvejr.vejret.enteredNumber")) {
					String city = data.getExtras().getString("dmi.byvejr.vejret.city");
					if (city != null && city.length() > 0) {
						enteredNumber = city;
						savePrefix(this, widgetId, city);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myapp = this;
		setResult(RESULT_CANCELED);  // Set the default return value to be cancel in case user backs out.
		setContentView(R.layout.widget_configure);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = // get the widget id
					extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID );
		}
		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID ) {
			finish();
			return;
		}
		// Shows the list first, so the chooser dialog opens over the filled screen.
		updateDisplay();
		chooseBy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back consumes the first press and ends through shutdown, which always returns RESULT_OK;
		// held-key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				shutdown();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		switch (position) {
			case 0:
				chooseBy();
				break;
			case 1:
				showIntervalPicker();
				break;
		}
	}

	/**
	 * Each call adds another watcher to numberText. The watcher copies every change into
	 * enteredNumber and closes the keypad when the text reaches exactly four characters.
	 */
	public void setText(String value) {
		numberText.setText(value);
		numberText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				enteredNumber = s.toString();
				if (s.length() == 4) {
					dismissDialog();
				}
			}
		});
	}

	public void shutdown() {
		if(numberDialog != null)
			numberDialog.dismiss();
		if(myapp == null)
			return;
        // When the services check fails and nothing was entered, the string "1000" is used and
        // looked up like a typed code.
        boolean googelPlay = servicesConnected(myapp);
		if(!googelPlay) {
			if (enteredNumber == null || enteredNumber.length() == 0)
				enteredNumber="1000";
		}

		// Scans the bundled CSV line by line, splitting on ';' and comparing the first field with
		// the entry. On the first match the second field replaces enteredNumber, with ",dk" added
		// for a four-character code: "1234;Name" gives "Name,dk". With no match the entry is saved
		// as typed, and a read error ends the scan early.
		if ((enteredNumber != null) && (enteredNumber.length() > 0)) {
			AssetManager assetManager = myapp.getResources().getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open("postnumre_widget.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}
			BufferedReader reader = null;
			String[] RowData = null;
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			try {
				while ((line = reader.readLine()) != null) {
					RowData = line.split(";");
					if (RowData.length != 0)
						if (RowData[0].equals(enteredNumber)) {
							if (RowData[0].length() == 4)// Denmark
								RowData[1] = RowData[1] + ",dk";
							enteredNumber = RowData[1];
							break;
						}
				}
			} catch (IOException e) {
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			// A known location is stored as certain; the else branch, an empty entry, marks it
			// uncertain.
			savePrefix(myapp, myapp.widgetId, enteredNumber);
			saveUncertainty(myapp, myapp.widgetId, false);
		}
		else {
			saveUncertainty(myapp, myapp.widgetId, true);
		}

		// Sends the provider an update carrying just this widget's id, which its onReceive sends
		// on to onUpdate.
		Intent updateIntent = new Intent(myapp, CurrentWidgetProvider.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,myapp.widgetId);
		myapp.sendBroadcast(updateIntent);

		// RESULT_OK with the id tells the host to keep the widget, replacing the RESULT_CANCELED
		// set in onCreate.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,myapp.widgetId);
		myapp.setResult(RESULT_OK, resultValue);
		myapp.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
