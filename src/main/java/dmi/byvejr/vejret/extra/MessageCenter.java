/*
 * List screen built from parallel string arrays in the launch intent, where each row acts on the
 * link entry at its position. "notice" opens GetKommuneCity and passes its data back with result
 * code 12, "wateractive" counts taps to switch a water-level setting, and any other non-empty link
 * opens through ACTION_VIEW.
 */
package dmi.byvejr.vejret.extra;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.kommune.GetKommuneCity;
import dmi.byvejr.vejret.list.ListViewMessageAdapter;
import dmi.byvejr.vejret.list.ListViewMessageItemModel;

public class MessageCenter extends ListActivity {
	ListViewMessageAdapter adapter;
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	     // Results for any other request code are ignored, and the screen stays open.
	     if (reqCode==WeatherData.ACTIVITY_GET_NOTICE_CITY){
	    	 setResult(12, data);
	    	 finish();
	     }
	}
	
	
	/**
	 * Parallel to the message arrays; a row's position is used directly as its index.
	 */
	private String[] link = null;
	/**
	 * Tap counter that lives only as long as this activity instance.
	 */
	private int wateractive=0;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.fragment_message_center);

	        String[] itemname=getIntent().getStringArrayExtra("messages_array");
	        String[] titlename=getIntent().getStringArrayExtra("title_array");
	        String[] datename=getIntent().getStringArrayExtra("date_array");
	        link=getIntent().getStringArrayExtra("link_array");
	        
	        adapter = new ListViewMessageAdapter(this);
	      
	       try {
		        int num=0;
		        // The arrays must be present, and titles and dates at least as long as messages; a
		        // null array or a shorter one throws, and the screen closes.
		        for (String eachRow : itemname) {
		            ListViewMessageItemModel viewItem = new ListViewMessageItemModel(titlename[num], eachRow, datename[num]);
		            adapter.addItem(viewItem);
		    		setListAdapter(adapter);
		            num++;	
		        } 
	       } catch (Exception e) {
	    	   finish();
	       }
	 }
	
	 @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) {
		 if (link[position]!=null && link[position].length()>0) {
			 if (link[position].compareTo("notice")==0) {
				startActivityForResult(new Intent(this, GetKommuneCity.class),WeatherData.ACTIVITY_GET_NOTICE_CITY);
			 } else if (link[position].compareTo("wateractive")==0) {
			  wateractive++;
				 // Only the 8th tap enables the setting, while the 21st and every later tap
				 // disable it again and repeat the toast.
				 if (wateractive==8) {
				  Toast.makeText(this,"Du kan nu vælge vandstand i søgeikonet",Toast.LENGTH_LONG).show();
				  WeatherData.setWaterActive(this,true);
			  }
				 	if (wateractive>20) {
					  Toast.makeText(this,"Du har nu disablet vandstand igen",Toast.LENGTH_LONG).show();
						 WeatherData.setWaterActive(this,false);
					}
			  
			 } else {
	    	// Any other link is parsed as a URI and handed to whatever app handles ACTION_VIEW.
	    	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link[position]));
	        startActivity(myIntent);
			 }
      }
        super.onListItemClick(l, v, position, id);
    }
	 
	
}
