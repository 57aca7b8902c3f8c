/*
 * Horizontally scrolling viewer for up to four forecast images held in a ViewFlipper, one image
 * per page. setimage loads the bitmaps and picks the page. It sizes each image to the height
 * ByvejrZoomMain measured, so widths keep their aspect ratio, and has ByvejrZoomMain relabel the
 * page. Horizontal drags are left to the scroll view, vertical drags move the current page, and a
 * release flips pages once the drag passes one eighth of the screen height. Two downs within 250
 * ms leave zoom. SetWeatherData must run before setimage or any touch, since weatherData is used
 * unchecked.
 */
package dmi.byvejr.vejret;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import dmi.byvejr.vejret.data.WeatherData;

public class ByvejrZoom extends HorizontalScrollView {

    public ImageView image = null;
    public ImageView image2 = null;
    public ImageView image3 = null;
    public ImageView image4 = null;
    /**
     * Set by setimage; its length decides how many pages can be reached and is passed on when the
     * label is updated.
     */
    private Bitmap[] bitmaps = null;

    /**
     * Copied from ByvejrZoomMain.height in setimage; 0 until then.
     */
    private float height = 0;
    /**
     * Last touch position, shared with onInterceptTouchEvent, which moves it on each move event it
     * sees. onTouchEvent sets it only on down, so there it measures the drag from that point.
     */
    private float oldTouchValue = 0;
    private float oldTouchValueY = 0;
    /**
     * Path lengths summed since the last down; once the vertical sum exceeds the horizontal one,
     * the gesture is taken from the children.
     */
    private float xDistance = 0;
    private float yDistance = 0;
    /**
     * Scaled widths of the four pages, filled by setNewImageSize and read by getWidthSize when a
     * page is laid out again.
     */
    private int imageWidth = 0;
    private int image2Width = 0;
    private int image3Width = 0;
    private int image4Width = 0;
    /**
     * Time of a first tap in milliseconds, or -1 when none is pending. It is reset to -1 after a
     * double tap, so a third quick tap starts a new pair.
     */
    private long lastTouchTime = -1;
    private WeatherData weatherData = null;

    private ViewFlipper vf;
    private ByvejrZoomMain byvejrZoomMain;

    public ByvejrZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.byvejr_zoom, this);

        image = (ImageView) findViewById(R.id.byvejr_zoom_in);
        image2 = (ImageView) findViewById(R.id.byvejr_zoom_in2);
        image3 = (ImageView) findViewById(R.id.byvejr_zoom_in3);
        image4 = (ImageView) findViewById(R.id.byvejr_zoom_in4);

        vf = (ViewFlipper) findViewById(R.id.ViewFlipper01);
        vf.setMeasureAllChildren(false);
    }

    public ByvejrZoom(Context context) {

        super(context);

    }
    /**
     * Width of the shown page; an index outside 0 to 3 falls back to the first page's width.
     */
    private int getWidthSize() {
        if (vf.getDisplayedChild() == 0) {
            return imageWidth;
        } else if (vf.getDisplayedChild() == 1) {
            return image2Width;
        } else if (vf.getDisplayedChild() == 2) {
            return image3Width;
        } else if (vf.getDisplayedChild() == 3) {
            return image4Width;
        } else {
            return imageWidth;
        }
    }

    /**
     * Scales each bitmap to the measured height and keeps its aspect ratio. For example, an
     * 800x400 bitmap at height 1000 gives a scale of 2.5 and a width of 2000. bitmaps[2] is only
     * read when image3 is set, and setimage clears image3 when fewer than three bitmaps are given.
     */
    private void setNewImageSize() {
        Log.d("dmi", "setNewImageSize " + height);
        // Without the first two bitmaps nothing is resized and the label is not updated.
        if (bitmaps != null && bitmaps[0] != null && bitmaps[1] != null) {
            // Divides by the bitmap height; while height is still 0, every scale is 0 and every
            // width becomes 0.
            float scale = height / (float) bitmaps[0].getHeight();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (bitmaps[0].getWidth() * scale),
                    (int) height);
            image.setLayoutParams(layoutParams);
            imageWidth = (int) (bitmaps[0].getWidth() * scale);

            float scale2 = height / (float) bitmaps[1].getHeight();
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                    (int) (bitmaps[1].getWidth() * scale2),
                    (int) height);
            image2.setLayoutParams(layoutParams2);
            image2Width = (int) (bitmaps[1].getWidth() * scale2);

            if (image3 != null && bitmaps[2] != null) {

                float scale3 = height / (float) bitmaps[2].getHeight();
                FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                        (int) (bitmaps[2].getWidth() * scale3),
                        (int) height);
                image3.setLayoutParams(layoutParams3);
                image3Width = (int) (bitmaps[2].getWidth() * scale3);

            }
            if (image4 != null && bitmaps.length > 3 && bitmaps[3] != null) {

                float scale4 = height / (float) bitmaps[3].getHeight();
                FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(
                        (int) (bitmaps[3].getWidth() * scale4),
                        (int) height);
                image4.setLayoutParams(layoutParams4);
                image4Width = (int) (bitmaps[3].getWidth() * scale4);

            }
            setTextBy();

        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        final int action = e.getAction();

        switch (action) {

            case MotionEvent.ACTION_MOVE:
                final float curX = e.getX();
                final float curY = e.getY();
                // Absolute move deltas are added up. Moves of (3, 10) then (4, 2) give x 7 and y
                // 12, so the gesture is claimed on the second move and goes on to onTouchEvent.
                xDistance += Math.abs(curX - oldTouchValue);
                yDistance += Math.abs(curY - oldTouchValueY);
                oldTouchValue = curX;
                oldTouchValueY = curY;
                if (xDistance < yDistance) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                oldTouchValue = e.getX();
                oldTouchValueY = e.getY();
                long time = System.currentTimeMillis();
                // A down 200 ms after the last recorded one returns to the normal weather view,
                // while one after 300 ms only records the new time. With lastTouchTime at -1 the
                // gap is large enough that the time is just recorded.
                if ((time - lastTouchTime) < 250) {
                    lastTouchTime = -1;
                    if (weatherData.getWeatherTabFragment() != null) {
                        weatherData.getWeatherTabFragment().ShowWeatherNormal();
                    }
                } else {
                    lastTouchTime = time;
                }
                break;

        }
        // Returning the superclass answer keeps the scroll view's own interception of horizontal
        // drags.
        return super.onInterceptTouchEvent(e);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The superclass runs first so horizontal scrolling still works; the method always returns
        // true, so it keeps receiving the gesture.
        super.onTouchEvent(event);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                oldTouchValue = event.getX();
                oldTouchValueY = event.getY();

                break;

            case MotionEvent.ACTION_UP:

                final float curYU = event.getY();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // The threshold is one eighth of the screen height. At 1920 px it is 240, so a
                // release more than 240 px below the down point shows the previous page.
                int moveLength = screenHeight / 8;

                if (oldTouchValueY < curYU - moveLength) {

                    Animation slideDown = AnimationUtils.loadAnimation(weatherData.getMainActivity(), R.anim.slidedown);
                    vf.setInAnimation(slideDown);
                    if (vf.getDisplayedChild() != 0) {
                        vf.showPrevious();
                    }
                    setTextBy();

                } else if (oldTouchValueY > curYU + moveLength) {
                    Animation slideUp = AnimationUtils.loadAnimation(weatherData.getMainActivity(), R.anim.slideup);
                    vf.setInAnimation(slideUp);
                    // The last reachable page follows the bitmap count: two bitmaps stop at page
                    // 1, three at page 2 and four at page 3.
                    if (image3 == null) {
                        if (vf.getDisplayedChild() != 1) {
                            vf.showNext();
                        }
                    } else {
                        if (image4 == null) {
                            if (vf.getDisplayedChild() != 2) {
                                vf.showNext();
                            }
                        } else {
                            if (vf.getDisplayedChild() != 3) {
                                vf.showNext();
                            }
                        }
                    }
                    setTextBy();


                } else {

                    // A short drag puts the page back at the top, undoing the offset set during
                    // moves.
                    View current = vf.getCurrentView();
                    current.setVisibility(View.INVISIBLE);
                    current.layout(0, vf.getTop(), getWidthSize(), vf.getBottom());
                    current.setVisibility(View.VISIBLE);

                }
                break;

            case MotionEvent.ACTION_MOVE:

                final float curX = event.getX();
                final float curY = event.getY();

                float absX;
                if (curX > oldTouchValue) {
                    absX = curX - oldTouchValue;
                } else {
                    absX = oldTouchValue - curX;
                }
                float absY;
                if (curY > oldTouchValueY) {
                    absY = curY - oldTouchValueY;
                } else {
                    absY = oldTouchValueY - curY;
                }
                // A mostly horizontal move is left to the scroll view, and the page is not
                // shifted.
                if (absX > absY) {
                    return true;
                }

                // Shifts the page by the drag and keeps its height: a down at y 100 and a move to
                // 160 give top 60 and bottom 60 plus the flipper height.
                View current = vf.getCurrentView();
                current.setVisibility(View.INVISIBLE);
                int flipperHeight = vf.getHeight();
                current.layout(current.getLeft(), (int) (event.getY() - oldTouchValueY), getWidthSize(), (int) (event.getY() - oldTouchValueY + flipperHeight));
                current.setVisibility(View.VISIBLE);
                current.invalidate();

                break;
        }

        return true;
    }

    /**
     * bitmaps needs at least two entries, and index must be a valid flipper child. image3 and
     * image4 are looked up again because an earlier call may have cleared them.
     */
    public void setimage(Bitmap[] bitmaps, int index, ByvejrZoomMain byvejrZoomMain) {
        // Switches the fragment to its zoomed display before the images are loaded.
        if (weatherData.getWeatherTabFragment() != null) {
            weatherData.getWeatherTabFragment().ShowWeatherZoom();
        }
        this.byvejrZoomMain = byvejrZoomMain;

        image.setImageBitmap(bitmaps[0]);
        image2.setImageBitmap(bitmaps[1]);

        // With two bitmaps only image3 is cleared and image4 may keep its view. The flip limit
        // checks image3 first, and setNewImageSize checks the array length.
        if (bitmaps.length > 2) {
            image3 = (ImageView) findViewById(R.id.byvejr_zoom_in3);
            image3.setImageBitmap(bitmaps[2]);

            if (bitmaps.length > 3) {
                image4 = (ImageView) findViewById(R.id.byvejr_zoom_in4);
                image4.setImageBitmap(bitmaps[3]);
            } else {
                image4 = null;
            }
        } else {
            image3 = null;
        }

        // bitmaps and the displayed child must be set before setNewImageSize, which reads both and
        // updates the label.
        this.bitmaps = bitmaps;
        vf.setDisplayedChild(index);

        // Uses the height from ByvejrZoomMain's last measure pass, so a container not yet measured
        // gives 0.
        height = this.byvejrZoomMain.height;
        setNewImageSize();
        weatherData.setState(WeatherData.BYVEJR_STATE_ZOOM);
        // Stops the pager from taking swipes, so horizontal drags scroll the image while zoomed.
        weatherData.getMainActivity().pager.setUserInputEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Needs byvejrZoomMain and bitmaps, so it only works after setimage.
     */
    private void setTextBy() {
        byvejrZoomMain.setTextBy(vf.getDisplayedChild(), bitmaps.length);
    }

    public void SetWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

}
