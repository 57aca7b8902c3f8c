/*
 * Collects forecast series as lists of strings, filled one value per call by the set methods, and
 * saves them to the default SharedPreferences as JSON array strings under keys that match the
 * field names. Most getters fall back to the saved copy while their in-memory list is empty.
 * getNewData compares the "yrlastdate" timestamp written by setAllYrData against the clock, and
 * resetYrData blanks every key and zeroes that timestamp. setContext must be called before any
 * falling-back getter runs on an empty list, because the stored context is what getFromShared
 * uses.
 */
package dmi.byvejr.vejret.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class XmlYrData {
	
	/**
	 * Stays null until setContext is called, and only getFromShared reads it.
	 */
	private Context context=null;
	
	private String name;
    private String id;
	private List<String> sixhourdatatime=new ArrayList<>();
	private List<String> threehourdatatime=new ArrayList<>();
	private List<String> hourdatasymbol=new ArrayList<>();
	private List<String> sixhourdatasymbol=new ArrayList<>();
	private List<String> threehourdatasymbol=new ArrayList<>();
	private List<String> hourdatarain=new ArrayList<>();
	private List<String> sixhourdatarain=new ArrayList<>();
	private List<String> hourdatarainmin = new ArrayList<>();
	private List<String> hourdatarainmax = new ArrayList<>();
	private List<String> hourdatawinddir = new ArrayList<>();
	private List<String> hourdatawindspeed = new ArrayList<>();
	private List<String> hourdatawindgust = new ArrayList<>();
	private List<String> hourdatatime=new ArrayList<>();
	private List<String> hourdatatemp=new ArrayList<>();
	private List<String> hourdatahumidity = new ArrayList<>();

	/**
	 * Returns a new list, so changing the result touches neither the field nor the saved data. A
	 * missing key or a reset key gives "" and thus an empty list. Malformed JSON prints a stack
	 * trace and returns the elements read before the failure, which is an empty list if parsing
	 * itself fails.
	 */
	private List<String> getFromShared(String key){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final String json = sharedPref.getString(key,"");
		List<String> tmpList = new ArrayList<>();
		try {
			if (json.length() == 0){
				return tmpList;
			}
			JSONArray tempArray = new JSONArray (json);
			for (int k = 0; k < tempArray.length(); k++) {
				tmpList.add(tempArray.getString(k));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmpList;

	}

	/**
	 * Returns true once at least an hour (3,600,000 ms) has passed since the last save. With
	 * lastdate 1,000,000 and now 4,000,000, the check is 4,600,000 > 4,000,000, so it returns
	 * false. A never-saved or reset timestamp of 0 returns true for any current time.
	 */
	public static boolean getNewData(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final Long lastdate = sharedPref.getLong("yrlastdate",0);
		Date date = new Date();
		Log.d("dmi", "refresh here lastdate" + lastdate);
		Log.d("dmi", "refresh here datenow" + date.getTime());
		if (lastdate+ 60*60*1000 >date.getTime()) {
			Log.d("dmi", "refresh here datenow" + date.getTime());
			return false;
		}
		return true;
	}

	/**
	 * Writing "" makes getFromShared return empty lists for every key. Setting the timestamp to 0
	 * makes the next getNewData return true.
	 */
	public static void resetYrData(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		Log.d("dmi", "resetyrdata");
		editor.putString("sixhourdatasymbol", "");
		editor.putString("hourdatarain","");
		editor.putString("sixhourdatarain", "");
		editor.putString("threehourdatasymbol", "");
		editor.putString("hourdatarainmin", "");
		editor.putString("hourdatarainmax", "");
		editor.putString("hourdatatemp", "");
		editor.putString("sixhourdatatime", "");
		editor.putString("threehourdatatime", "");
		editor.putString("hourdatasymbol", "");
		editor.putString("hourdatawinddir", "");
		editor.putString("hourdatawindspeed", "");
		editor.putString("hourdatawindgust","");
		editor.putString("hourdatatime", "");
		editor.putString("hourdatahumidity", "");
		editor.putLong ("yrlastdate", new Date(0).getTime());
		editor.apply();
	}

	/**
	 * This getter and the ones like it read storage only while nothing has been added in memory.
	 * After the first set call, only the in-memory values are returned, even if the saved copy
	 * holds more.
	 */
	public List<String> getHourdatahumidity() {
		if (hourdatahumidity.size() ==0 ){
			return getFromShared("hourdatahumidity");
		}
		return hourdatahumidity;
	}
	
	public List<String> getHourdatarain() {
		if (hourdatarain.size() ==0 ){
			return getFromShared("hourdatarain");
		}
		return hourdatarain;
	}
	
	public List<String> getHourdatasymbol() {
		if (hourdatasymbol.size() ==0 ){
			return getFromShared("hourdatasymbol");
		}
		return hourdatasymbol;
	}
	
	public List<String> getHourdatatemp() {
		if (hourdatatemp.size() ==0 ){
			return getFromShared("hourdatatemp");
		}
		return hourdatatemp;
	}
	
	public List<String> getHourdatatime() {
		if (hourdatatime.size() ==0 ){
			return getFromShared("hourdatatime");
		}
		return hourdatatime;
	}
	
	public List<String> getHourdatawinddir() {
		if (hourdatawinddir.size() ==0 ){
			return getFromShared("hourdatawinddir");
		}
		return hourdatawinddir;
	}
	
	public List<String> getHourdatawindgust() {
		if (hourdatawindgust.size() ==0 ){
			return getFromShared("hourdatawindgust");
		}
		return hourdatawindgust;
	}
	
	public List<String> getHourdatawindspeed() {
		if (hourdatawindspeed.size() ==0 ){
			return getFromShared("hourdatawindspeed");
		}
		return hourdatawindspeed;
	}
	
	public List<String> getSixHourdatarain() {
		if (sixhourdatarain.size() ==0 ){
			return getFromShared("sixhourdatarain");
		}
		return sixhourdatarain;
	}
	
	public List<String> getSixHourdatasymbol() {
		if (sixhourdatasymbol.size() ==0 ){
			return getFromShared("sixhourdatasymbol");
		}
		return sixhourdatasymbol;
	}
	
	public List<String> getSixhourdatatime() {
		if (sixhourdatatime.size() ==0 ){
			return getFromShared("sixhourdatatime");
		}
		return sixhourdatatime;
	}
	
	public List<String> getThreeHourdatasymbol() {
		if (threehourdatasymbol.size() ==0 ){
			return getFromShared("threehourdatasymbol");
		}
		return threehourdatasymbol;
	}
	
	public List<String> getThreehourdatatime() {
		if (threehourdatatime.size() ==0 ){
			return getFromShared("threehourdatatime");
		}
		return threehourdatatime;
	}

	/**
	 * Uses the context passed in, not the field. All 15 lists and the timestamp go through one
	 * editor, and apply writes them asynchronously. apply sits outside the try, so if a conversion
	 * throws, the puts made before it are still applied without a new timestamp.
	 */
	public void setAllYrData(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		try {

			editor.putString("sixhourdatasymbol", new JSONArray (sixhourdatasymbol).toString());
			editor.putString("threehourdatasymbol", new JSONArray (threehourdatasymbol).toString());
			editor.putString("hourdatarain",new JSONArray (hourdatarain).toString());
			editor.putString("sixhourdatarain", new JSONArray (sixhourdatarain).toString());
			editor.putString("hourdatarainmin", new JSONArray (hourdatarainmin).toString());
			editor.putString("hourdatarainmax", new JSONArray (hourdatarainmax).toString());
			editor.putString("hourdatatemp", new JSONArray (hourdatatemp).toString());
			editor.putString("hourdatahumidity", new JSONArray (hourdatahumidity).toString());
			editor.putString("sixhourdatatime", new JSONArray (sixhourdatatime).toString());
			editor.putString("threehourdatatime", new JSONArray (threehourdatatime).toString());
			editor.putString("hourdatasymbol", new JSONArray (hourdatasymbol).toString());
			editor.putString("hourdatawinddir", new JSONArray (hourdatawinddir).toString());
			editor.putString("hourdatawindspeed", new JSONArray (hourdatawindspeed).toString());
			editor.putString("hourdatawindgust",new JSONArray (hourdatawindgust).toString());
			editor.putString("hourdatatime", new JSONArray ( hourdatatime).toString());
			// Saved only after every list converts, and it is what getNewData later measures the
			// hour from.
			editor.putLong ("yrlastdate", new Date().getTime());

		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.apply();
	}

	/**
	 * Unlike the other getters, this one and getHourdatarainmin never fall back to the saved copy,
	 * even though setAllYrData writes both keys. They are empty until values are added in memory.
	 */
	public List<String> getHourdatarainmax() {
		
		return hourdatarainmax;
	}
	
	public List<String> getHourdatarainmin() {
		return hourdatarainmin;
	}
	
	/**
	 * Skips the storage fallback that getHourdatahumidity applies, so it returns an empty list
	 * until setHourdatahumidity has been called. The other getReal methods behave the same way.
	 */
	public List<String> getRealHourdataHumidity() {
		return hourdatahumidity;
	}
	
	public List<String> getRealHourdatatemp() {		
		return hourdatatemp;
	}
	
	public List<String> getRealHourdatatime() {
		return hourdatatime;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Each setter here appends one value to its series, and calling it again adds another entry
	 * rather than replacing.
	 */
	public void setHourdatahumidity(String value) {
		this.hourdatahumidity.add(value);
	}
	
	public void setHourdatarain(String value) {
		this.hourdatarain.add(value);
	}
	
	public void setHourdatarainmax(String value) {
		this.hourdatarainmax.add(value);
	}
	
	public void setHourdatarainmin(String value) {
		this.hourdatarainmin.add(value);
	}
	
	public void setHourdatasymbol(String value) {
		this.hourdatasymbol.add(value);
	}
	
	public void setHourdatatemp(String value) {	
		this.hourdatatemp.add(value);
	}
	
	public void setHourdatatime(String value) {
		this.hourdatatime.add(value);
	}
	
	public void setHourdatawinddir(String value) {
		this.hourdatawinddir.add(value);
	}
	
	public void setHourdatawindgust(String value) {
		this.hourdatawindgust.add(value);
	}
	
	public void setHourdatawindspeed(String value) {
		this.hourdatawindspeed.add(value);
	}
	
	public void setSixHourdatarain(String value) {
		this.sixhourdatarain.add(value);
	}
	
	public void setSixHourdatasymbol(String value) {
		this.sixhourdatasymbol.add(value);
	}
	
	public void setSixhourdatatime(String value) {
		this.sixhourdatatime.add(value);
	}
	
	public void setThreeHourdatasymbol(String value) {
		this.threehourdatasymbol.add(value);
	}
	
	public void setThreehourdatatime(String value) {	
		this.threehourdatatime.add(value);
	}

	
	
	
}
