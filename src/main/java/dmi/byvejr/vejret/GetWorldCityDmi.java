/*
 * Lets the user search for a place name with a geocoding service, lists the matches, then resolves
 * the picked match to a DMI location and returns it as an activity result. search and
 * onListItemClick each make their network call on a new plain thread through
 * RemoteCallTaskMovie.readData and then post back with runOnUiThread. Only those UI-thread posts
 * touch the places list, the adapter and the result. The denmark flag is read once in onCreate and
 * filters twice: on the geocoder's country code when listing, and on DMI's country when a place is
 * picked.
 */
package dmi.byvejr.vejret;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a city by name. HERE's geocoding gives the places and their positions; the picked place's
 * DMI location id and name come from DMI's llj lookup by position and are returned as
 * enteredNumber and enteredName. With the boolean extra "denmark" only places in Denmark are
 * offered and accepted.
 */
public class GetWorldCityDmi extends ListActivity {

    private boolean denmark;
    /**
     * The adapter's backing list; it is changed only inside runOnUiThread posts and is always
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<Place> places = new ArrayList<>();
    private ArrayAdapter<Place> adapter;

    /**
     * One geocoding result; the list shows its title.
     */
    private static class Place {
        String title;
        double lat;
        double lng;

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.MyCustomTheme);
        setContentView(R.layout.get_city);
        denmark = getIntent().getBooleanExtra("denmark", false);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, places);
        setListAdapter(adapter);

        final EditText cityText = findViewById(R.id.city_text);
        findViewById(R.id.city_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search(cityText.getText().toString());
            }
        });
    }

    /**
     * Looks the name up on a worker thread and lists the places found. In Denmark-only mode places
     * whose country code is not DNK are left out. Nothing found gives a message.
     */
    private void search(final String city) {
        // An empty field starts no request, and the current list stays.
        if (city.length() == 0)
            return;
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<Place> found = new ArrayList<>();
                try {
                    // readData returns null on failure, so getJSONArray then throws and the catch
                    // leaves found empty.
                    JSONObject json = RemoteCallTaskMovie.readData("https://geocode.search.hereapi.com/v1/geocode?q="
                            + URLEncoder.encode(city, "UTF-8") + "&apiKey=YOUR_HERE_API_KEY");
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject address = item.optJSONObject("address");
                        // Items without an address object are kept even in Denmark-only mode; the
                        // country check made on pick covers them.
                        if (denmark && address != null && !"DNK".equals(address.optString("countryCode")))
                            continue;
                        Place place = new Place();
                        // An item without a title falls back to the typed text.
                        place.title = item.optString("title", city);
                        // An item without a numeric position throws here, so it and every later
                        // item are dropped, while earlier items stay in found.
                        place.lat = item.getJSONObject("position").getDouble("lat");
                        place.lng = item.getJSONObject("position").getDouble("lng");
                        found.add(place);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Each search replaces the whole list, so an empty result also clears the
                        // previous matches.
                        places.clear();
                        places.addAll(found);
                        adapter.notifyDataSetChanged();
                        if (found.isEmpty())
                            Toast.makeText(GetWorldCityDmi.this, R.string.city_none_found, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks DMI for the location at the picked place and returns its id and name. A place DMI does
     * not know, or in Denmark-only mode one outside Denmark, gives a message and returns nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Place place = adapter.getItem(position);
        new Thread(new Runnable() {
            public void run() {
                final JSONObject json = RemoteCallTaskMovie.readData("https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon="
                        + place.lng + "&lat=" + place.lat);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A failed request gives a null json, which is treated like a reply
                        // without an id, so the later branches only run with a non-null json.
                        String cityId = json == null ? "" : json.optString("id");
                        if (cityId.length() == 0) {
                            Toast.makeText(GetWorldCityDmi.this, R.string.city_none_found, Toast.LENGTH_LONG).show();
                        } else if (denmark && !"DK".equals(json.optString("country"))) {
                            Toast.makeText(GetWorldCityDmi.this, R.string.city_not_in_denmark, Toast.LENGTH_LONG).show();
                        } else {
                            Intent result = new Intent();
                            result.putExtra("dmi.byvejr.vejret.enteredNumber", cityId);
                            // The name falls back to the geocoder's title when the reply has no
                            // city.
                            result.putExtra("dmi.byvejr.vejret.enteredName", json.optString("city", place.title));
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
