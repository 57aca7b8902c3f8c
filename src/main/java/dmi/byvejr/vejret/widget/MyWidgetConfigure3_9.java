/*
 * Lets the user pick the place a forecast-image widget shows, stores it for that widget and then
 * tells the widget's provider to redraw. onCreate reads the widget id and opens the chooser. The
 * keypad, the postal-code search and the world-city search each end in savePostnummer or the
 * long-number save, which refresh the one-row list. Pressing back runs shutdown, which broadcasts
 * the update and returns RESULT_OK. The static load helpers are also what MyWidgetProvider reads
 * when it draws.
 */
package dmi.byvejr.vejret.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import dmi.byvejr.vejret.GetCity;
import dmi.byvejr.vejret.GetWorldCityDmi;
import dmi.byvejr.vejret.NumberClickListener;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration screen of a forecast-image widget: a Danish postal code (keypad or list) or a DMI
 * world city id (the "long number"). Settings go to the shared preference file named after the
 * widget's provider, MyWidgetProvider3_9 or MyWidgetProvider, under keys of the form prefix plus
 * widget id.
 */
public class MyWidgetConfigure3_9 extends ListActivity {

	private static final String PREF_NUMBER_KEY = "enterednumber_";
	private static final String PREF_NUMBER_LONG_KEY = "enterednumberlong_";
	/**
	 * Set to this in onCreate; every dialog, preference and result call goes through it.
	 */
	private MyWidgetConfigure3_9 myapp = null;
	/**
	 * Request code for the Danish city search, told apart in onActivityResult from
	 * WeatherData.ACTIVITY_GET_WORLD_CITY_DMI.
	 */
	public final int WIDGET_CITY = 1;
	private Dialog numberDialog;
	private TextView numberText;
	private View viewNumber = null;
	private String enteredNumber;
	/**
	 * Stays 0 when the intent has no extras. That equals AppWidgetManager.INVALID_APPWIDGET_ID, so
	 * onCreate finishes in that case too.
	 */
	int widgetId = 0;

	/**
	 * The preference files are named after the provider classes (WeatherData.PREFS_NAME_WIDGET and
	 * PREFS_NAME_WIDGTE_3_9). A widget the manager does not know falls back to the 3-9 day file.
	 */
	static String getPrefsName(Context context, int widgetId) {
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
		if (info != null && info.provider != null)
			return info.provider.getClassName();
		return WeatherData.PREFS_NAME_WIDGTE_3_9;
	}

	static String loadEnterNumberPref(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context, widgetId), Context.MODE_PRIVATE);
		// Keys carry the widget id, so widget 42 reads "enterednumber_42". A widget with nothing
		// saved gets the empty string.
		return prefs.getString(PREF_NUMBER_KEY + widgetId, "");
	}

	static void saveEnterNumberPref(Context context, int widgetId, String number) {
		if(context == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context, widgetId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_NUMBER_KEY + widgetId, number);
		editor.apply();
	}

	static String loadEnterNumberLongPref(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context, widgetId), Context.MODE_PRIVATE);
		return prefs.getString(PREF_NUMBER_LONG_KEY + widgetId, "");
	}

	public static void saveEnterNumberLongPref(Context context, int widgetId, String number) {
		if(context == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context, widgetId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_NUMBER_LONG_KEY + widgetId, number);
		editor.apply();
	}

	private void chooseBy() {
		CharSequence[] items = new CharSequence[3];
		items[0] = myapp.getString(R.string.through_post);
		items[1] = myapp.getString(R.string.search_danish_city);
		items[2] = myapp.getString(R.string.widget_search_world_city);
		new AlertDialog.Builder(myapp)
				.setTitle(myapp.getString(R.string.select_weather_method))
				.setItems(items, new DialogInterface.OnClickListener() {
					// Only the keypad choice is handled here; the two searches come back through
					// onActivityResult under their request codes.
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							enterPostnummer();
						} else if (item == 1) {
							Intent i = new Intent(myapp, GetCity.class);
							i.putExtra("csvfile", "postnumre_widget.csv");
							myapp.startActivityForResult(i, WIDGET_CITY);
						} else if (item == 2) {
							Intent i = new Intent(myapp, GetWorldCityDmi.class);
							myapp.startActivityForResult(i, WeatherData.ACTIVITY_GET_WORLD_CITY_DMI);
						}
					}
				}).create().show();
	}

	/**
	 * Shows a numeric pad. The text watcher set up in setText closes the pad once four digits are
	 * entered.
	 */
	private void enterPostnummer() {
		numberDialog = new Dialog(myapp);
		LayoutInflater inflater = (LayoutInflater) myapp
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewNumber = inflater.inflate(R.layout.numberpads, null);
		numberText = viewNumber.findViewById(R.id.number);
		numberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both the static copy in WeatherData and enteredNumber are cleared, so a reopened pad
		// starts from nothing.
		WeatherData.enteredNumberWidget = "";
		int[] keys = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
		for (int i = 0; i < keys.length; i++) {
			Button mButton = viewNumber.findViewById(keys[i]);
			// Each key's listener gets the digit of its position in keys, so the array must list
			// R.id.n0 through R.id.n9 in that order.
			mButton.setOnClickListener(new NumberClickListener("" + i, viewNumber));
		}
		Button mButtonSlet = viewNumber.findViewById(R.id.slet);
		mButtonSlet.setOnClickListener(Sletclicked);
		numberDialog.setContentView(viewNumber);
		numberDialog.setCancelable(true);
		enteredNumber = "";
		setText(enteredNumber);
		numberDialog.show();
	}

	private View.OnClickListener Sletclicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Removes the last character. On an empty entry it only rewrites the field.
			if (enteredNumber.length() > 0)
				enteredNumber = enteredNumber.substring(0,
						(enteredNumber.length() - 1));
			((TextView) viewNumber.findViewById(R.id.number)).setText(enteredNumber);
			WeatherData.enteredNumberWidget = enteredNumber;
		}};

	private void updateDisplay() {
		List<Map<String,String>> entries = new ArrayList<>();
		Map<String,String> map = new HashMap<>();
		map.put("text1", myapp.getString(R.string.select_new_city));
		// A stored world city id is shown in preference to the postal code. With neither stored,
		// the second line stays empty.
		String number = loadEnterNumberLongPref(myapp, widgetId);
		if (number.length() == 0)
			number = loadEnterNumberPref(myapp, widgetId);
		map.put("text2", number);
		entries.add(map);
		SimpleAdapter adapter = new SimpleAdapter(
				myapp,
				entries,
				R.layout.my_simple_list_two_line_widget,
				new String[] { "text1", "text2" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		// The list has a single row at position 0, which onListItemClick uses to reopen the
		// chooser.
		myapp.setListAdapter(adapter);
	}

	public void dismissDialog() {
		if (numberDialog != null)
			numberDialog.dismiss();
		// savePostnummer ignores a null or empty entry, so nothing is written in that case.
		savePostnummer(enteredNumber);
	}

	/**
	 * A postal code replaces any world city saved before.
	 */
	private void savePostnummer(String number) {
		if (number == null || number.length() == 0)
			return;
		saveEnterNumberPref(myapp, widgetId, number);
		// Clearing the long number matters because updateDisplay and MyWidgetProvider both read it
		// before the postal code.
		saveEnterNumberLongPref(myapp, widgetId, "");
		updateDisplay();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both searches return the chosen number under the same extra. A cancelled search, or one
		// without that extra, leaves the saved place as it was.
		if (resultCode != RESULT_OK || data == null || !data.hasExtra("dmi.byvejr.vejret.enteredNumber"))
			return;
		String number = data.getExtras().getString("dmi.byvejr.vejret.enteredNumber");
		if (requestCode == WIDGET_CITY) {
			savePostnummer(number);
		} else if (requestCode == WeatherData.ACTIVITY_GET_WORLD_CITY_DMI) {
			if (number != null && number.length() > 0) {
				// The postal code is left in place, but the world id is read first when the list
				// and the widget are drawn.
				saveEnterNumberLongPref(myapp, widgetId, number);
				updateDisplay();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myapp = this;
		setResult(RESULT_CANCELED);  // Set the default return value to be cancel in case user backs out.
		setContentView(R.layout.widget_configure);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		updateDisplay();
		chooseBy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back counts as done. The first key event finishes through shutdown with RESULT_OK, so
		// the widget is kept and redrawn; auto-repeated events go to the default handling.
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
		if (position == 0)
			chooseBy();
	}

	/**
	 * The watcher keeps enteredNumber in step with the field and closes the pad at exactly four
	 * characters.
	 */
	public void setText(String value) {
		numberText.setText(value);
		// The watcher is added after the text is set, so the initial value does not trigger it.
		// Every later change, including the delete key's, does.
		numberText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				enteredNumber = s.toString();
				// For example, typing 8, 0, 0, 0 closes the pad on the last digit and saves
				// "8000".
				if (s.length() == 4) {
					dismissDialog();
				}
			}
		});
	}

	/**
	 * Asks the widget's provider to redraw this widget and finishes.
	 */
	public void shutdown() {
		// A pad that is still open is closed without saving, since only dismissDialog saves.
		if(numberDialog != null)
			numberDialog.dismiss();
		if(myapp == null)
			return;
		// A single EXTRA_APPWIDGET_ID makes the provider's onReceive call onUpdate for this widget
		// alone.
		Intent updateIntent = new Intent();
		// The preference file name is the provider's class name, so it doubles as the broadcast
		// target. An unknown widget therefore goes to the 3-9 day provider.
		updateIntent.setClassName(myapp, getPrefsName(myapp, widgetId));
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		myapp.sendBroadcast(updateIntent);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The host keeps the widget only on RESULT_OK with its id; onCreate set RESULT_CANCELED
		// for every other exit.
		myapp.setResult(RESULT_OK, resultValue);
		myapp.finish();
	}
}
