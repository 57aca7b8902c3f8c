/*
 * Turns a device location into a Danish postal code and registers it as a favorite in the shared
 * WeatherData. findNarmestePostnr asks the Android Geocoder on a worker thread, then on the UI
 * thread accepts a 4-digit "dk" code. Failing that, beta mode stores a coordinates-only "outside"
 * entry; otherwise getHereCity queries the HERE reverse-geocoding service on another thread and
 * ends in setUnknownCity if that also fails. The static getPostnummer overloads run a blocking
 * chain: stored postal code, then two Geocoder results, then HERE, then the last known city.
 * weatherData must be assigned before the instance methods do anything, and dialogGps is dismissed
 * once a result is applied.
 */
package dmi.byvejr.vejret.extra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.RemoteCallTaskMovie;
import dmi.byvejr.vejret.data.WeatherData;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandLocation {
	/**
	 * Set by the caller; ShowGPSDialog, buildAlertMessageNoGps and findNarmestePostnr return early
	 * while it is null, and every other instance method dereferences it.
	 */
	public WeatherData weatherData=null;

	/**
	 * Kept so ShowGPSDialog can see whether its previous dialog is still on screen and avoid
	 * stacking a second one.
	 */
	private Dialog gpsOffDialog = null;
	/**
	 * Owned by the caller; each path that applies or gives up on a location dismisses it when it
	 * is set.
	 */
	public ProgressDialog dialogGps = null;
		
	
	/**
	 * Returns the first HERE result only when its countryCode is "DNK". A null response, an empty
	 * items array or a missing address field (getString throws) is caught and yields null.
	 */
	static CityInfo getCityFromHere(String longsrc,String latsrc) {
		
		// The at parameter takes latitude first, so latsrc is placed before longsrc even though
		// the method receives longitude first.
		JSONObject object = RemoteCallTaskMovie.readData("https://revgeocode.search.hereapi.com/v1/revgeocode?at="+latsrc+","+longsrc+"&lang=en-US&apiKey=YOUR_HERE_API_KEY");
		try{
			JSONArray array=object.getJSONArray("items");
			if (array.length()>0) {
				JSONObject obj=array.getJSONObject(0).getJSONObject("address");
				
				String countryCode=obj.getString("countryCode");
				String locality=obj.getString("city");
				CityInfo cityinfo=new CityInfo();
				cityinfo.countryCode=countryCode;
				cityinfo.city=locality;
				cityinfo.postalCode=obj.getString("postalCode");
				
				
				// The country check comes after cityinfo is filled, so a non-Danish address is
				// built and then dropped in favour of null.
				if (countryCode.contentEquals("DNK")) return cityinfo;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}


	
	
	  /**
		  * Show dialog with an message, which is send (look at buildAlertMessage), if
		  * gps er not enabled.
		  * 
		  */
	 public void ShowGPSDialog() {
			// Without weatherData there is no activity to attach the dialog to; an already visible
			// dialog is left alone.
			if (weatherData==null) return;
			if (gpsOffDialog!=null && gpsOffDialog.isShowing())
				return;		
			

			// Local reference to this, read by the positive-button listener.
			BrandLocation loc=this;
			
	  			gpsOffDialog = new AlertDialog.Builder(weatherData.getMainActivity()).setIcon(null).setTitle(
	  				R.string.error).setPositiveButton(R.string.ok,
	  				    new DialogInterface.OnClickListener() {	  					   
	  					 @Override
	  					 public void onClick(DialogInterface dialog, int which) {
	  						// YES BUTTON
	  						 loc.buildAlertMessageNoGps();
	  					 }
	  				}).setNegativeButton(R.string.cancel,
	  				new DialogInterface.OnClickListener() {
	  				    @Override
	  				    public void onClick(DialogInterface dialog, int which) {
	  				      // NO BUTTON
	  				    }
	  				}).setMessage(R.string.please_tunr_on_gps).create();
 

	  			gpsOffDialog.show();
	  		
				// Stops the refresh indicator as soon as the dialog is shown, before the user
				// picks either button.
				weatherData.setRefreshing(false);				
		}
	 
	 
	 
	 /**
	  * Shows a message with a single OK button; unlike its callers, it does not check weatherData,
	  * so weatherData must already be set.
	  */
	 public void advarBruger(String besked){
 			new AlertDialog.Builder(weatherData.getMainActivity()).setPositiveButton(R.string.ok, null)
							.setMessage(besked).create().show();
					
	 }
	
		
		 /**
		  * Refers the user to the location settings menu, so the gps can be turned on.
		  */
		 public void buildAlertMessageNoGps() {
			 		if (weatherData==null) return;
					// Open the GPS setting
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Request code 0; the settings screen returns to the main activity, not to
					// this object.
					weatherData.getMainActivity().startActivityForResult(intent,0);
		 }
		     
			/**
			 * Resolves a Danish postal code for the given location and registers it as a favorite.
			 * The Geocoder lookup runs on a worker thread, and all WeatherData updates run inside
			 * runOnUiThread.
			 */
			public void findNarmestePostnr(final Location location) {
				// A missing location still gets a warning when weatherData exists, and the
				// progress dialog is closed either way.
				if (location == null || weatherData==null) {
					if (weatherData != null)
						advarBruger(weatherData.getMainActivity().getString(R.string.no_known_pos));
					if (dialogGps != null)
						dialogGps.dismiss();
					return;
				}

				// The Geocoder call may block on network I/O, so it runs on a new thread and only
				// the result is handed to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
							final Geocoder coder = new Geocoder(weatherData.getMainActivity().getBaseContext(), Locale.getDefault());
							List<Address> found = null;
							try {
								Log.d("dmi", "getting from geocoder8");
								// One result is enough here; the static getPostnummer asks for
								// two.
								found = coder.getFromLocation(location.getLatitude(),
										location.getLongitude(), 1);
								Log.d("dmi", "getting from geocoder8end");
							} catch (Exception e) {
								// address stays null, so the HERE lookup below takes over
							}
							// Effectively final copy for the UI runnable; it stays null when the
							// Geocoder threw.
							final List<Address> address = found;
						
							weatherData.getBaseActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Accepts only a 4-digit postal code with country code
										// "dk". A failed lookup, an empty list or a null postal
										// code throws here and falls through to the HERE lookup in
										// the catch.
										if (address.get(0).getPostalCode().toString().length() == 4
												&& address.get(0).getCountryCode().toLowerCase(Locale.getDefault()).contentEquals("dk")) {
																				
											// postId is whatever setCity returns, and that value,
											// not the raw postal code, is registered as the
											// favorite.
											String postId = weatherData.setCity(address.get(0).getPostalCode().toString());
										
											weatherData.setvTargetBitmap(null);
											
											if (dialogGps != null)
												dialogGps.dismiss();
					
											
											// In beta mode the favorite is a JSON-like string,
											// e.g. lat 55.68, long 12.57 and postId "1000" give "{
											// lat : 55.68, long : 12.57, city : 1000}"; otherwise
											// postId alone.
											if (weatherData.isBeta()) {
												weatherData.getMainActivity().OrderFavorites("{ lat : " + location.getLatitude()
														+ ", long : " + location.getLongitude() + ", city : "
														+ postId + "}", address.get(0).getLocality(),
														false);
											} else
												weatherData.getMainActivity().OrderFavorites(postId,
														address.get(0).getLocality(), false);
					
											weatherData.getYrTabFragment();
											weatherData.setLongitude(location.getLongitude());
											weatherData.setLatitude(location.getLatitude());									
											// Reloading comes last, after the coordinates are
											// stored.
											weatherData.getDownload().showsite(true);
									} 
									else if (weatherData.isBeta()) {
										// Beta mode keeps non-Danish or unusable results as an
										// "outside" entry, which getPostnummer(String,
										// WeatherData) later resolves from the stored coordinates.
										String name = "Unknown";
										// The list may be empty here, so the size is checked
										// before reading a locality.
										if (address.size() > 0
												&& address.get(0).getLocality() != null)
											name = address.get(0).getLocality();
					
										String jsonSTR = "{ lat : " + location.getLatitude() + ", long : "
												+ location.getLongitude() + ", city : outside}";
						
										weatherData.setLongitude(location.getLongitude());
										weatherData.setCityLongitude(location.getLongitude());
										weatherData.setLatitude(location.getLatitude());
										weatherData.setCityLatitude(location.getLatitude());
										weatherData.getMainActivity().OrderFavorites(jsonSTR, name, false);
										weatherData.setvTargetBitmap(null);
										if (dialogGps != null)
											dialogGps.dismiss();
					
										weatherData.getDownload().showsite(true);
									}
									else
										getHereCity(address,location);
				
									} catch (Exception e){
										// Any exception in the branches above, including from
										// OrderFavorites or showsite, also routes to the HERE
										// lookup.
										getHereCity(address,location);
									}

								}
							});

						
						
					}
				}).start();
			}
			
			

			/**
			 * Final fallback, reached only from getHereCity's UI runnable. address may be null
			 * because the Geocoder may have failed, so it is checked before taking a locality
			 * name.
			 */
			final void setUnknownCity(List<Address> address,Location location) {
				
				String name="Unknown";
				
				if (address != null && address.size()>0
						&& address.get(0).getLocality()!=null)
					name=address.get(0).getLocality();
				
	
				
				final String jsonSTR = "{ lat : " + location.getLatitude()
						+ ", long : " + location.getLongitude() + ", city : outside}";

		
				weatherData.setLongitude(location.getLongitude());
				weatherData.setCityLongitude(location.getLongitude());
				weatherData.setLatitude(location.getLatitude());
				weatherData.setCityLatitude(location.getLatitude());
				weatherData.getMainActivity().OrderFavorites(jsonSTR, name, false);
				weatherData.setvTargetBitmap(null);
				if (dialogGps != null)
					dialogGps.dismiss();
				weatherData.getDownload().showsite(true);
					
			}
			
			/**
			 * The HERE request runs on its own thread, and the outcome is applied on the UI
			 * thread, where WeatherData and the dialogs are touched.
			 */
			final void getHereCity(List<Address> address,Location location) {
				
				new Thread(new Runnable() {
					@Override
					public void run() {
							// Coordinates are turned into strings with default double formatting,
							// longitude first to match getCityFromHere's parameter order.
							CityInfo info=getCityFromHere(""+location.getLongitude(),""+location.getLatitude());
							weatherData.getBaseActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (info!=null) {										

										
										weatherData.setvTargetBitmap(null);
										if (dialogGps != null)
											dialogGps.dismiss();
										// HERE's postal code is registered directly, without
										// passing through setCity as the Geocoder path does.
										weatherData.getMainActivity().OrderFavorites(info.postalCode, info.city, false);
										weatherData.setLongitude(location.getLongitude());
										weatherData.setLatitude(location.getLatitude());
										weatherData.setCityLongitude(location.getLongitude());
										weatherData.setCityLatitude(location.getLatitude());
										weatherData.getDownload().showsite(true);
									} else {
										setUnknownCity(address,location);
									}
								}
							});
					}
				}).start();			
			}
			
			
		     /**
		      * Resolves a stored favorite. "{ lat : 55.68, long : 12.57, city : 1000}" returns
		      * "1000", while a city of "outside" or a missing city goes to the coordinate
		      * overload. Input that is not JSON leaves all three fields empty, so that overload
		      * gets empty strings.
		      */
		     public static String getPostnummer(String strnum, WeatherData weatherData) {			
						
						String citynum="";
						String longi="";
						String latit="";
						try {
							
							JSONObject object = new JSONObject(strnum);
							longi=object.getString("long");
							latit=object.getString("lat");

							if (object.has("city")) citynum=object.getString("city");
							
							
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						
						if (citynum.length()<=0 || citynum.contentEquals("outside")) {
							return getPostnummer(longi,latit,weatherData);
						}
						return citynum;
		     }
			


		/**
		 * Finder udfra latitude og longitude hvilket postnummer der skal benyttes.
		 * 
		 * @param longStr
		 * @param latStr
		 * @return String indeholdende det fundne postnummer. Ellers returneres tom
		 *         streng
		 */
		public static String getPostnummer(String longStr, String latStr, WeatherData weatherData) {	
			// getPostalCode must not return null, since its length is read; a stored 4-character
			// code ends the search without any lookup.
			String citynum = weatherData.getPostalCode();			
			
			if (citynum.length() == 4)
				return citynum;

			// Blocking Geocoder call on the caller's thread; toasts further down go through
			// showToastOnUiThread so this method can run off the UI thread.
			Geocoder coder = new Geocoder(weatherData.getMainActivity().getBaseContext(), Locale.getDefault());
			List<Address> address = null;
			try {
				
				Log.d("dmi", "getting from geocoder7");
				// Two results are requested so the second one can be tried when the first is not a
				// Danish code.
				address = coder.getFromLocation(Double.parseDouble(latStr),
						Double.parseDouble(longStr), 2);
				Log.d("dmi", "getting from geocoder7end");
				
				if (address.get(0).getPostalCode().toString().length() == 4
						&& address.get(0).getCountryCode().toLowerCase(Locale.getDefault())
								.contentEquals("dk")) {

					citynum = weatherData.setCity(address.get(0).getPostalCode().toString());
					// The result is cached as the postal code, so a later call returns it at the
					// length check when it has four characters.
					weatherData.setPostalCode(citynum);
					return citynum;
				} else {
					// Goes on to the second address, then to the last resort below.
					throw new Exception("no Danish postal code");
				}
			
			} catch (Exception e) {
				// The second address is tried when the first one is no Danish 4-digit code or
				// checking it threw. A single result or an empty list throws again and reaches the
				// HERE lookup.
				try {
					if (address.get(1).getPostalCode().toString().length() == 4
							&& address.get(1).getCountryCode().toLowerCase(Locale.getDefault())
									.contentEquals("dk")) {

						citynum = weatherData.setCity(address.get(1).getPostalCode().toString());
						weatherData.setPostalCode(citynum);
						return citynum;

					} else {
						throw new Exception("no Danish postal code");
					}
				} catch (Exception localException) {
					// Reached when neither Geocoder result gave a Danish 4-digit code, including
					// when address is null or too short.
					CityInfo info=getCityFromHere(longStr,latStr);
					
					// HERE failed: the last known city is reused unless it is null or "0000", in
					// which case an error toast is shown and an empty string returned.
					if (info==null) {
						info=new CityInfo();
						info.postalCode=weatherData.getCity();
						
						if (info.postalCode!=null && !info.postalCode.contentEquals("0000")) {
							showToastOnUiThread(weatherData,R.string.last_city_known);
							return info.postalCode;
						}
						showToastOnUiThread(weatherData,R.string.error_getting_city);
						return "";
					}
					e.printStackTrace();
					localException.printStackTrace();
					// HERE's postal code is returned without setCity or setPostalCode, so it is
					// not cached for the next call.
					return info.postalCode;
				}
			}
		}
	
		/**
		 * Toasts must be created on the main thread, so the toast for the given string resource id
		 * is posted there.
		 */
		private static void showToastOnUiThread(WeatherData weatherData,final int messageId) {
			weatherData.getMainActivity().runOnUiThread(new Runnable() {
					@Override
				public void run() {
						Toast.makeText(weatherData.getMainActivity().getBaseContext(),
							messageId, Toast.LENGTH_LONG).show();
					
				}
			});
		}
		
		/**
		 * Holder for the HERE address fields; getPostnummer also builds one only to carry the last
		 * known city.
		 */
		private static class CityInfo {
			String postalCode=null;
			String city=null;
			String countryCode=null;
		}
		
}
