/*
 * Shows the saved entries as a checkable list, plus two fixed rows for the whole-country warning
 * and for location-based warnings. The entries live in an ArrayMap that loadMap fills from a JSON
 * string in shared preferences and saveMap writes back. getView binds each row by its position in
 * that map and tags the row's buttons with its key. onClick reads that tag to delete an entry or
 * toggle one of the two settings, then saves the map and refreshes the list.
 */
package dmi.byvejr.vejret.kommune;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckboxListAdapter extends BaseAdapter implements
		View.OnClickListener {

	Context context = null;
	ArrayMap<String, String> kommuneMap = new ArrayMap<>();

	private CheckBox checkBox;
	private LayoutInflater inflator;
	private List<KommuneData> dataList;

	/**
	 * Rebuilds the key-to-name map from the JSON object stored under "My_map". With nothing
	 * stored, the default "{}" yields an empty map. Any parse error or non-string value is
	 * printed, and the entries read before it are kept.
	 */
	public static ArrayMap<String, String> loadMap(Context context) {
		String jsonString;
		ArrayMap<String, String> outputMap = new ArrayMap<>();
		SharedPreferences pSharedPref = context.getSharedPreferences(
				"MyVariables", Context.MODE_PRIVATE);
		if (pSharedPref != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonString = pSharedPref.getString("My_map", jsonObject.toString());

				jsonObject = new JSONObject(jsonString);
				Iterator<String> keysItr = jsonObject.keys();
				while (keysItr.hasNext()) {
					String key = keysItr.next();
					String value = (String) jsonObject.get(key);
					outputMap.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return outputMap;
	}

	/**
	 * Serialises the whole map as one JSON object, e.g. {"101":"Name"}, and commits it
	 * synchronously, replacing any earlier value.
	 */
	public static void saveMap(ArrayMap<String, String> inputMap, Context context) {
		SharedPreferences pSharedPref = context.getSharedPreferences(
				"MyVariables", Context.MODE_PRIVATE);
		if (pSharedPref != null) {
			JSONObject jsonObject = new JSONObject(inputMap);
			String jsonString = jsonObject.toString();
			SharedPreferences.Editor editor = pSharedPref.edit();
			editor.putString("My_map", jsonString);
			editor.commit();
		}
	}

	/**
	 * Constructor
	 *
	 * @param context The Context
	 */
	public CheckboxListAdapter(Context context, LayoutInflater inflat,
			ArrayList<String[]> listKommune) {
		this.inflator = inflat;
		this.context = context;
		dataList = new ArrayList<>();

		// The fixed keys are put after loading, so any text stored for them is replaced by the
		// current string resources.
		this.kommuneMap = CheckboxListAdapter.loadMap(this.context);

		kommuneMap.put(KommuneData.HELE_LANDET,
				context.getString(R.string.denmark_warning));
		kommuneMap.put(KommuneData.DIVERSE,
				context.getString(R.string.position_alert));

		context.setTheme(R.style.MyCustomTheme);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(final int pos) {
		return pos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(final int pos) {
		// Positions follow the ArrayMap's internal order, which is not insertion order.
		return this.kommuneMap.keyAt(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return this.kommuneMap.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(final int pos, final View inView, final ViewGroup parent) {
		View v = inView;
		// Click listeners are attached only when a row is first inflated; recycled rows already
		// carry them.
		if (v == null) {
			v = this.inflator.inflate(R.layout.list_view_delete, null);
			v.findViewById(R.id.deleteBox1).setOnClickListener(this);
			v.findViewById(R.id.selectBox1).setOnClickListener(this);
		}

		final ImageButton imgButton = (ImageButton) v
				.findViewById(R.id.deleteBox1);
		final TextView txtkommune = (TextView) v.findViewById(R.id.textkommune);
		final TextView txtlocationwarning = (TextView) v
				.findViewById(R.id.locationwarning);
		// The field is reassigned on every call, so it holds the box of whichever row was bound
		// last.
		this.checkBox = (CheckBox) v.findViewById(R.id.selectBox1);

		// The location row mirrors the stored setting and shows its extra notice only while that
		// setting is on.
		if (this.kommuneMap.keyAt(pos).contentEquals(KommuneData.DIVERSE)) {
			this.checkBox.setChecked(WeatherData
					.getWarningFromLocation(this.context));

			if (WeatherData.getWarningFromLocation(this.context)) {
				txtlocationwarning.setVisibility(View.VISIBLE);
			} else {
				txtlocationwarning.setVisibility(View.GONE);
			}
		} else {
			txtlocationwarning.setVisibility(View.GONE);
		}
		if (this.kommuneMap.keyAt(pos).contentEquals(KommuneData.HELE_LANDET)) {
			this.checkBox.setChecked(WeatherData
					.getDkEnabled(this.context));
		}

		// The map key stored as the tag is how onClick tells which row was tapped.
		imgButton.setTag(this.kommuneMap.keyAt(pos));
		this.checkBox.setTag(this.kommuneMap.keyAt(pos));

		// TEXT IN LIST ITEM
		txtkommune.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		txtkommune.setVisibility(View.VISIBLE);
		txtkommune.setText(this.kommuneMap.valueAt(pos));

		// The fixed rows can be toggled but not deleted, and the other rows the reverse. INVISIBLE
		// keeps the hidden control's space, so row layouts stay aligned.
		if (this.kommuneMap.keyAt(pos).contentEquals(KommuneData.HELE_LANDET)
				|| (this.kommuneMap.keyAt(pos).contentEquals(KommuneData.DIVERSE))) {

			imgButton.setVisibility(View.INVISIBLE);
			imgButton.setEnabled(false);

			this.checkBox.setVisibility(View.VISIBLE);
			this.checkBox.setEnabled(true);
		} else {
			imgButton.setVisibility(View.VISIBLE);
			imgButton.setEnabled(true);

			this.checkBox.setVisibility(View.INVISIBLE);
			this.checkBox.setEnabled(false);
		}

		return v;
	}

	@Override
	public void onClick(final View v) {

		// Any key other than the two fixed ones comes from a delete button, and removes that
		// entry.
		if ((!v.getTag().toString().contentEquals(KommuneData.DIVERSE))
				&& (!v.getTag().toString().contentEquals(KommuneData.HELE_LANDET))) {
			this.kommuneMap.remove(v.getTag());

		} else {
			// Turning either setting on or off switches the other one off. For example, with the
			// country warning on, tapping the location row turns location on and the country
			// warning off.
			if (v.getTag().toString().contentEquals(KommuneData.HELE_LANDET)) {
				WeatherData.setDkEnabled(
						!WeatherData.getDkEnabled(this.context),
						this.context);
				WeatherData.setWarningFromLocation(this.context, false);
			} else {
				if (v.getTag().toString().contentEquals(KommuneData.DIVERSE)) {
					WeatherData.setWarningFromLocation(this.context,
							!WeatherData.getWarningFromLocation(this.context));
					WeatherData.setDkEnabled(false, this.context);
				}
			}
		}

		// The map is saved after every click, including toggles, so the fixed entries are stored
		// as well.
		CheckboxListAdapter.saveMap(this.kommuneMap, this.context);

		this.kommuneMap.size();

		// Rebinding refreshes the checkbox states and drops a deleted row.
		notifyDataSetChanged();

	}

	/**
	 * Puts the cell id of each selected item in dataList into a JSON array and stores it through
	 * WeatherData.
	 */
	public void saveCheckedItems() {

		JSONArray array = new JSONArray();
		for (KommuneData data : this.dataList) {
			if (data.isSelected()) {
				array.put(data.getCellId());
			}
		}

		WeatherData.saveJsonArrayCells(this.context, array.toString());
	}

}
