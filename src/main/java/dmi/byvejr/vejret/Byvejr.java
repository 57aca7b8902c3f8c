/*
 * Layout that inflates R.layout.byvejr into itself and keeps its TouchImageView; setimage hands
 * that view a bitmap, a maximum zoom of 4, and the weather data with the zoom container.
 */
package dmi.byvejr.vejret;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import dmi.byvejr.vejret.data.WeatherData;

public class Byvejr extends LinearLayout {

	public TouchImageView touchImageView = null;

	public Byvejr(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.byvejr, this);
		touchImageView = (TouchImageView) findViewById(R.id.byvejr_zoom);
	}

	/**
	 * Inflates nothing, so touchImageView stays null and setimage needs a view built with
	 * attributes.
	 */
	public Byvejr(Context context) {
		super(context);
	}

	public void setimage(Bitmap bitmap, WeatherData weatherData, ByvejrZoomMain byvejrZoomMain) {

		touchImageView.setImageBitmap(bitmap);
		touchImageView.setMaxZoom(4f);

		touchImageView.SetWeatherData(weatherData, byvejrZoomMain);

	}

}
