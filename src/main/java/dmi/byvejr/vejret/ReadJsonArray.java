package dmi.byvejr.vejret;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Downloads a JSON array, the same way RemoteCallTaskMovie downloads an object. doInBackground and
 * readData block on network I/O in the caller's thread (see Download.urlJsonArrayThread).
 */
public class ReadJsonArray {
    RemoteWorldCityTaskListener listener = null;

    public ReadJsonArray(RemoteWorldCityTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Every exception is logged and swallowed, so a failed request, an error status or a body that
     * is not a JSON array gives null.
     */
    public static JSONArray readData(String link) {
        HttpURLConnection urlConnection = null;
        try {
            Log.d("dmi", "HTTPREQ - ReadJsonArray" + link);
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return new JSONArray(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    public JSONArray doInBackground(String link) {
        return readData(link);
    }

    /**
     * Hands the result, null included, to the listener on the calling thread.
     */
    public void onPostExecute(JSONArray result) {
        if (listener != null)
            listener.onRemoteWorldCityTaskComplete(result);
    }

    public interface RemoteWorldCityTaskListener {
        void onRemoteWorldCityTaskComplete(JSONArray jsonArray);
    }
}
