/*
 * Container that inflates byvejr_zoom_main, holding a text label and the ByvejrZoom, from either
 * constructor. It records its height from each measure pass for ByvejrZoom to size images by. It
 * also names the page that ByvejrZoom reports as shown.
 */
package dmi.byvejr.vejret;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import dmi.byvejr.vejret.data.WeatherData;

public class ByvejrZoomMain extends LinearLayout {

    public ByvejrZoom byvejrZoom;
    private TextView bytext = null;
    public float height = 0;
    private WeatherData weatherData = null;

    public ByvejrZoomMain(Context context, AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.byvejr_zoom_main, this);

        bytext = (TextView) findViewById(R.id.vejrtext);
        byvejrZoom = (ByvejrZoom) findViewById(R.id.byvejrzoommain);
    }

    public ByvejrZoomMain(Context context) {

        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.byvejr_zoom_main, this);

        bytext = (TextView) findViewById(R.id.vejrtext);
        byvejrZoom = (ByvejrZoom) findViewById(R.id.byvejrzoommain);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size from the height spec rather than the measured height and refreshes it on
        // every pass; ByvejrZoom reads whichever value was stored last.
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Pages 0 and 1 are labelled two and three days. Page 2 is ten days when the sea level text is
     * empty or four pages exist, and sea level otherwise; page 3 is sea level. With three bitmaps
     * and sea level text, page 2 reads sea level. Without weatherData, or for any other index, the
     * text stays as it was.
     */
    public void setTextBy(int displayedChild, int totalChildren) {

        if (weatherData != null) {
            if (displayedChild == 0) {
                bytext.setText(weatherData.getMainActivity().getString(R.string.two_days));
            } else if (displayedChild == 1) {
                bytext.setText(weatherData.getMainActivity().getString(R.string.three_days));
            } else if (displayedChild == 2) {
                if (weatherData.getSeaLevel().length() == 0 || totalChildren == 4) {
                    bytext.setText(weatherData.getMainActivity().getString(R.string.ten_days));
                } else {
                    bytext.setText(weatherData.getMainActivity().getString(R.string.sealevel_));
                }
            } else if (displayedChild == 3) {
                bytext.setText(weatherData.getMainActivity().getString(R.string.sealevel_));
            }
        }

    }

    public void SetWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

}
