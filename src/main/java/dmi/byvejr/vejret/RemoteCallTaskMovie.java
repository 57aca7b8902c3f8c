/*
 * Performs a blocking GET and parses the body as a JSON object. readText is the shared fetch, also
 * used by ReadJsonArray: it percent-encodes the link, reads the body as UTF-8 and always
 * disconnects. readData wraps readText and turns every failure into null. The instance methods
 * split the work, so a caller can run doInBackground on a worker thread and then call
 * onPostExecute on the UI thread.
 */
package dmi.byvejr.vejret;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Downloads a JSON object. doInBackground and readData block on network I/O in the caller's
 * thread, so they must not run on the Android main thread; callers run them on a worker thread and
 * post onPostExecute to the UI thread themselves (see Download.urlThread).
 */
public class RemoteCallTaskMovie {
    RemoteCallTaskMovieListener listener = null;

    public RemoteCallTaskMovie(RemoteCallTaskMovieListener listener) {
        this.listener = listener;
    }

    /**
     * Every exception is logged and swallowed, so a failed request, an error status or a body that
     * is not a JSON object gives null.
     */
    public static JSONObject readData(String link) {
        try {
            return new JSONObject(readText(link, "RemoteCallTaskMovie"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The body of a GET; an error status makes getInputStream throw. */
    static String readText(String link, String caller) throws Exception {
        HttpURLConnection urlConnection = null;
        try {
            Log.d("dmi", "HTTPREQ - " + caller + link);
            // Spaces and non-ASCII letters go out percent-encoded (UTF-8), as Android's HTTP stack
            // sends them; the JDK's would send them raw. "q=Rønne,DK" becomes "q=R%C3%B8nne,DK".
            StringBuilder sent = new StringBuilder();
            for (byte b : link.getBytes(StandardCharsets.UTF_8))
                sent.append(b < 0 || b == ' ' ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
            URL url = new URL(sent.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();

            // The body is decoded as UTF-8, whatever charset the response declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined without separators; the JSON
                // stays valid as long as no string value spans lines.
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } finally {
            // The connection is disconnected on success and on every exception, and the exception
            // then propagates to the caller.
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
    }

    public JSONObject doInBackground(String link) {
        return readData(link);
    }

    /**
     * Hands the result, null included, to the listener on the calling thread.
     */
    public void onPostExecute(JSONObject result) {
        if (listener != null)
            listener.onRemoteCallTaskMovieComplete(result);
    }

    public interface RemoteCallTaskMovieListener {
        void onRemoteCallTaskMovieComplete(JSONObject json);
    }
}
