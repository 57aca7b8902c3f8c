/*
 * Loads comma-separated records from an asset file in the background and hands them to a listener
 * on the UI thread. execute takes the asset name; doInBackground turns each non-blank line into a
 * four-element array, and onPostExecute passes the whole list to RemoteKommuneListener.
 */
package dmi.byvejr.vejret.kommune;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the asset file named by params[0] off the UI thread. Each line that is not blank must have
 * at least four comma-separated fields.
 */
public class RemoteKommuneTask extends AsyncTask<String, Void, ArrayList<String[]>> {
	/**
	 * Called once per run, on the UI thread, with the parsed records.
	 */
	public static interface RemoteKommuneListener {
		public void onRemoteKommuneComplete(ArrayList<String[]> result);
	}
	RemoteKommuneListener listener;
	private Context context;
	
	public RemoteKommuneTask(RemoteKommuneListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected ArrayList<String[]> doInBackground(String... params) {
		ArrayList<String[]> listKommune=new ArrayList<String[]>();
		
	    AssetManager am = context.getResources().getAssets();
        InputStream istr = null;
		try {
			istr = am.open(params[0]);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		BufferedReader br=new BufferedReader(new InputStreamReader(istr));
		
		String line;
		try {
			while ((line = br.readLine()) != null) {
			   // Fields beyond the fourth are dropped, so "a,b,c,d,e" keeps a to d. split also
			   // discards trailing empty fields, so the fourth field must not be empty.
			   String[] items = line.split(",");
			   String[] city=new String[4];
			   // Blank or whitespace-only lines are skipped and add no entry.
			   if (line.trim().length() != 0){
			   	   city[0]=items[0];
			   	   city[1]=items[1];
			   	   city[2]=items[2];
			   	   city[3]=items[3];
			   	   listKommune.add(city);
			   }
			}
		} catch (IOException e) {
			// Reading stops; the lines read so far are returned
		} finally {
		        try {
					// Closing in finally releases the asset stream whether reading ends normally
					// or on an IOException.
					istr.close();
				} catch (IOException e) {
					// Ignored
				}
		}
		
		return listKommune;
	}
	
	@Override
	protected void onPostExecute(ArrayList<String[]> result) {
        listener.onRemoteKommuneComplete(result);
	}

}
