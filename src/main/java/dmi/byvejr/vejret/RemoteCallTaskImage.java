/*
 * Runs a batch of image GETs on AsyncTask's background thread and delivers the decoded bitmaps to
 * a listener. The constructor fixes the listener and the slot number that onPostExecute passes
 * back, and doInBackground fetches the links one after another, never in parallel.
 */
package dmi.byvejr.vejret;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads forecast images off the UI thread. Each URL given to execute gives one slot of the
 * result array, in the same order; a failed download leaves its slot null. The listener gets the
 * array on the UI thread together with the slot number the task was made with, so the caller can
 * place results that finish in any order.
 */
public class RemoteCallTaskImage extends AsyncTask<String, Void, Bitmap[]> {
    RemoteCallImageListener listener = null;
    /**
     * Passed back to the listener unchanged; nothing else here reads it.
     */
    int noofimage;
    /**
     * The caller's choice of image source. The caller keeps the same flag and decides from it
     * whether a failed batch is retried; the images are always asked for at the URLs given.
     */
    boolean useDmi;

    public RemoteCallTaskImage(RemoteCallImageListener listener, int noofimage, boolean useDmi) {
        this.listener = listener;
        this.noofimage = noofimage;
        this.useDmi = useDmi;
    }

    @Override
    protected Bitmap[] doInBackground(String... links) {
        Bitmap[] results = new Bitmap[links.length];
        for (int i = 0; i < links.length; i++) {
            HttpURLConnection urlConnection = null;
            try {
                Log.d("dmi", "HTTPREQ - RemoteCallTaskImage" + links[i] + " dmi " + useDmi);
                URL url = new URL(links[i]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Each link may wait up to 10 s to connect and up to 10 s for each read, and links
                // are fetched in turn, so a batch of three unreachable links can hold the task for
                // about 30 s or more.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();

                // An error status makes getInputStream throw; a body that is no image decodes to
                // null. Either way the slot stays null.
                InputStream in = urlConnection.getInputStream();
                results[i] = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // A failure is swallowed per link, so the later links are still tried.
                e.printStackTrace();
            } finally {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
        }
        return results;
    }

    @Override
    protected void onPostExecute(Bitmap[] results) {
        // onPostExecute runs on the UI thread; with no listener the bitmaps are dropped.
        if (listener != null)
            listener.onRemoteCallImageComplete(results, noofimage);
    }

    public interface RemoteCallImageListener {
        void onRemoteCallImageComplete(Bitmap[] results, int noofimage);
    }
}
