/*
 * Fetches a link's body through RemoteCallTaskMovie.readText and parses it as a JSON array. The
 * instance methods are meant to be called in order: doInBackground for the fetch, then
 * onPostExecute with its result. Nothing here switches threads between the two calls.
 */
package dmi.byvejr.vejret;

import org.json.JSONArray;

/**
 * Downloads a JSON array, the same way RemoteCallTaskMovie downloads an object. doInBackground and
 * readData block on network I/O in the caller's thread (see Download.urlJsonArrayThread).
 */
public class ReadJsonArray {
    /**
     * When null, onPostExecute drops the result.
     */
    RemoteWorldCityTaskListener listener = null;

    public ReadJsonArray(RemoteWorldCityTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Every exception is logged and swallowed, so a failed request, an error status or a body that
     * is not a JSON array gives null.
     */
    public static JSONArray readData(String link) {
        try {
            return new JSONArray(RemoteCallTaskMovie.readText(link, "ReadJsonArray"));
        } catch (Exception e) {
            e.printStackTrace();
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
