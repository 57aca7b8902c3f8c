/*
 * An ImageView that shows a tall bitmap stretched to the view's width and lets the user drag it,
 * pinch to zoom it, and double-tap to open a zoom screen on one of the bitmaps held by
 * WeatherData. onMeasure and onSizeChanged build the base matrix: x is scaled by
 * viewWidth/bitmapWidth and y is scaled by 1. They also set the scroll ranges. The touch listener
 * passes every event to a ScaleGestureDetector, whose ScaleListener changes currentScale and the
 * ranges, and then pans the same matrix within those ranges. SetWeatherData must be called first,
 * because the listener returns false until the data holds two non-null bitmaps.
 */
package dmi.byvejr.vejret;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import dmi.byvejr.vejret.data.WeatherData;

public class TouchImageView extends ImageView {

    /**
     * The single matrix that every gesture edits in place; each change only shows after it is
     * passed to setImageMatrix.
     */
    Matrix imageMatrix = new Matrix();
    /**
     * Holds 0 when idle, 1 while dragging with one finger, and 2 while pinching (set in
     * ScaleListener.onScaleBegin).
     */
    int touchMode = 0;
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();
    float minScale = 1.0f;
    float maxScale = 3.0f;
    /**
     * Zoom relative to the base fit-to-width matrix, not the matrix's absolute scale; onScale
     * keeps it within [minScale, maxScale].
     */
    float currentScale = 1.0f;


    float horizontalPadding;
    float verticalPadding;
    float contentWidth;
    float contentHeight;
    float viewHeight;
    float bitmapHeight;
    float bitmapWidth;
    /**
     * Running sum of the clamped vertical pan deltas, used to map a double-tap's y back into
     * unpanned content; it is reset to 0 whenever the matrix is reset.
     */
    float verticalOffset = 0;
    /**
     * How far the content may shift left or up, in pixels; with viewWidth 1080, currentScale 1.5
     * and zero padding, the horizontal range is 1080*1.5-1080 = 540, and at scale 1 it is 0.
     */
    float horizontalScrollRange;
    float verticalScrollRange;
    /**
     * -1 means no first tap is pending, so the next ACTION_DOWN cannot count as the second half of
     * a double tap.
     */
    private long lastTouchTime = -1;
    private boolean doubletapped=false;
    Context context;
    float viewWidth;
    int heightMeasureSpec = 0;
    int widthMeasureSpec = 0;
    ScaleGestureDetector scaleDetector;
    float[] matrixValues;

    private WeatherData weatherData;

    private ByvejrZoomMain byvejrZoomMain = null;
    /**
     * Stores the data the touch gate and the double-tap page choice read, and the zoom host that
     * receives the chosen bitmaps.
     */
    public void SetWeatherData(WeatherData data, ByvejrZoomMain byvejrZoomMain)
    {
        weatherData = data;
        this.byvejrZoomMain = byvejrZoomMain;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageMatrix.setScale(1, 1);
        currentScale = 1;
        float scale = viewWidth /bitmapWidth;
        init=false;
        if(scale>0.8)
        {
            imageMatrix.setScale(scale , 1);
        }
        setImageMatrix(imageMatrix);
    }

    /**
     * Set once onMeasure has applied the fit-width scale, so that later measure passes do not
     * overwrite a zoomed matrix.
     */
    private boolean init = false;

    private float scrollBottom =-1;
    /**
     * Only calls super; the scale detector and touch listener are installed only by the
     * AttributeSet constructor.
     */
    public TouchImageView(Context context, WeatherData data) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        float scalex = viewWidth /bitmapWidth;
        Log.d("dmi", "measue"+scalex+"width"+viewWidth+"bmwidth"+ bitmapWidth);
        if(!init && scalex>0.8) {
            imageMatrix.setScale(scalex , 1);
            setImageMatrix(imageMatrix);
            currentScale=1;
            init=true;
        }
        // Padding is zero, so the content size equals the view size and the padding terms in the
        // ranges vanish.
        horizontalPadding = 0 ;
        verticalPadding = 0;

        contentWidth = viewWidth - 2 * horizontalPadding;
        contentHeight = viewHeight - 2 * verticalPadding;
        horizontalScrollRange = viewWidth * currentScale - viewWidth - 2 * horizontalPadding * currentScale;
        verticalScrollRange = bitmapHeight * currentScale - viewHeight - 2 * verticalPadding * currentScale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        Log.d("dmi", "sizechanged"+viewHeight);
        viewHeight = h;
        Log.d("dmi", "sizechanged"+viewHeight);

        // Set the image matrix to fill the view width, unpanned
        init=false;
        verticalOffset=0;
        float scalex = viewWidth /bitmapWidth;
        imageMatrix.setScale(scalex, 1);
        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        Log.d("dmi", "setImageBitmap"+bitmapHeight);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view clickable, which gives the performClick call in ACTION_UP an effect.
        super.setClickable(true);
        this.context = context;
        verticalOffset=0;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This translate is only a placeholder; setScale in onMeasure or onSizeChanged replaces
        // the whole matrix.
        imageMatrix.setTranslate(1, 1);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX makes ImageView draw through imageMatrix instead of applying its own fitting.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events are handled only when weatherData holds at least two non-null bitmaps;
                // otherwise false is returned so the event can go elsewhere.
                if (!(weatherData==null || weatherData.getmBitmapByVejr()==null) && (weatherData.getmBitmapByVejr().length
                        != 0 && weatherData.getmBitmapByVejr()[0] != null
                        && weatherData.getmBitmapByVejr().length >= 2 && weatherData.getmBitmapByVejr()[1] != null)
        ) {
                // The detector sees every event first, so onScaleBegin can set touchMode to 2
                // before the switch reads it.
                scaleDetector.onTouchEvent(event);
                // x and y are the translation before this event's pan; the clamps below are
                // measured from them.
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    // Lifting a second finger ends both the pinch and the drag; dragging resumes
                    // only on a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        startTouch.set(lastTouch);
                        touchMode = 1;

                        if (scrollBottom == -1 && weatherData.getWeatherTabFragment()!=null) {
                            scrollBottom = verticalScrollRange + weatherData.getWeatherTabFragment().getAdviewHeight();
                        }
                        //doubletap
                        long currentTime = System.currentTimeMillis();
                        // Two downs within 250 ms count as a double tap; resetting lastTouchTime
                        // to -1 makes a third quick tap start a new pair.
                        if (currentTime - lastTouchTime < 250) {
                            lastTouchTime = -1;
                            touchMode = 0;

                            // The zoom screen opens only while there is no horizontal zoom range,
                            // that is at scale 1 with zero padding.
                            if (horizontalScrollRange == 0 && !doubletapped) {

                                if (!(weatherData == null || weatherData.getmBitmapByVejr() == null) && (weatherData.getmBitmapByVejr().length != 0
                                        && weatherData.getmBitmapByVejr().length > 1 && weatherData.getmBitmapByVejr()[0] != null && weatherData.getmBitmapByVejr()[1] != null)) {
                                    // Maps the tap into unpanned content: after panning up 500
                                    // (verticalOffset -500), a tap at y 300 gives contentY 800.
                                    float contentY = -verticalOffset + event.getY();
                                    int page = 0;

                                    weatherData.setState(WeatherData.BYVEJR_STATE_ZOOM);
                                    // Turns off pager swiping while the zoom state is shown.
                                    weatherData.getMainActivity().pager.setUserInputEnabled(false);

                                    // With a first bitmap 700 tall, contentY 800 picks page 1;
                                    // when there are exactly two bitmaps, any point past the first
                                    // also picks page 1, and otherwise points past the first two
                                    // pick page 2.
                                    if (contentY < weatherData.getmBitmapByVejr()[0].getHeight()) {
                                        page = 0;
                                    } else if ((contentY < weatherData.getmBitmapByVejr()[0].getHeight() + weatherData.getmBitmapByVejr()[1].getHeight()) || (weatherData.getmBitmapByVejr().length == 2)) {
                                        page = 1;
                                    } else {
                                        page = 2;
                                    }

                                    verticalOffset = 0;
                                    byvejrZoomMain.byvejrZoom.SetWeatherData(weatherData);
                                    byvejrZoomMain.byvejrZoom.setimage(weatherData.getmBitmapByVejr(), page,  byvejrZoomMain);
                                }

                                if (weatherData != null && weatherData.getWeatherTabFragment()!=null) {
                                    weatherData.getWeatherTabFragment().hideAd();
                                }
                            } else {
                                doubletapped = false;
                            }

                        } else {
                            lastTouchTime = currentTime;
                        }

                        break;

                    // A lift within 3 px of the down point on both axes counts as a click.
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(curr.x - startTouch.x);
                        int yDiff = (int) Math.abs(curr.y - startTouch.y);
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging applies only in mode 1, so finger moves during a pinch (mode 2)
                        // never pan.
                        if (touchMode == 1) {
                            // When the bitmap plus the ad fits the view at scale 1, this returns
                            // early, skipping the matrix update and setTouchHandled.
                            float contentBottom = bitmapHeight + (weatherData.getWeatherTabFragment() != null ? weatherData.getWeatherTabFragment().getAdviewHeight() : 0);

                            // Nothing to scroll when the content fits and is not zoomed
                            if (contentBottom <= viewHeight && currentScale == 1) {
                                return true;
                            }
                            float deltaX = curr.x - lastTouch.x;
                            float deltaY = curr.y - lastTouch.y;

                            float scaleWidth = Math.round(contentWidth * currentScale);
                            float scaleHeight = Math.round(contentHeight * currentScale);

                            // The lower pan limit adds the ad height so the ad area can scroll
                            // into view; without a tab fragment it stays 0, which keeps y pinned
                            // at 0.
                            float   bottom=0;
                            if (weatherData.getWeatherTabFragment()!=null) {
                                bottom = verticalScrollRange + weatherData.getWeatherTabFragment().getAdviewHeight();
                            }

                            Log.d("dmi", "touch origHeight 1" + contentHeight + "saveScale " + currentScale);
                            Log.d("dmi", "touch 1 " + scaleHeight + "height " + viewHeight + "bmHeight"+ bitmapHeight);
                            Log.d("dmi", "touch 1 " + scaleWidth + "width " + viewWidth );
                            // At scale 1 both scaled sizes equal the view, so the last branch runs
                            // and the zero horizontal range pins x at 0. Example: y -100, deltaY
                            // -1300, bottom 1300 gives -1400, so deltaY becomes -1200 and y ends
                            // at -1300.
                            if (scaleWidth < viewWidth) {
                                deltaX = 0;
                                Log.d("dmi", "touch 1");
                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -bottom)
                                    deltaY = -(y + bottom);

                            } else if (scaleHeight < viewHeight) {
                                Log.d("dmi", "touch 2");
                                deltaY = 0;
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -horizontalScrollRange)
                                    deltaX = -(x + horizontalScrollRange);

                            } else {
                                Log.d("dmi", "touch deltaY " + deltaY);
                                Log.d("dmi", "touch bottomtemp " + bottom );
                                Log.d("dmi", "touch y " + y  );
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -horizontalScrollRange)
                                    deltaX = -(x + horizontalScrollRange);
                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -bottom )
                                    deltaY = -(y + bottom );
                            }

                            imageMatrix.postTranslate(deltaX, deltaY);
                            // Only the clamped delta is added, so verticalOffset matches the
                            // matrix's actual movement.
                            verticalOffset += deltaY;

                            // The next move is measured from here, so each delta is incremental
                            // rather than measured from the start of the drag.
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;
                }

                setImageMatrix(imageMatrix);
                invalidate();
                // Reports the touch as handled while pinching, when zoomed past 1.01, or when
                // scrolled more than 10 px down.
                WeatherData.setTouchHandled(touchMode == 2 || currentScale > 1.01 || y<-10);
                return true;
}
                return false;
            }
        });
    }

    /**
     * The new bound takes effect at the next onScale; it does not rescale the current view.
     */
    public void setMaxZoom(float x) {
        maxScale = x;
    }

    /**
     * Applies pinch steps to the shared matrix and keeps the scale, the ranges and pager swiping
     * consistent with it.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Mode 2 stops ACTION_MOVE from panning while the pinch runs.
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
                float mScaleFactor = detector.getScaleFactor();
                float origScale = currentScale;

                // Limits each step to [0.85, 1.15] so one event cannot jump the zoom.
                mScaleFactor = (float) Math.min(Math.max(.85f, mScaleFactor), 1.15);

                currentScale *= mScaleFactor;

                // The factor is recomputed so the matrix lands exactly on the bound: at 2.8 with
                // 1.15 the scale becomes 3 and the factor 3/2.8, about 1.071.
                if (currentScale > maxScale) {
                    currentScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (currentScale < minScale) {
                    currentScale = minScale;
                    mScaleFactor = minScale / origScale;
                }
                Log.d("dmi", "scale "+ mScaleFactor);
                // The ranges are recomputed from the new scale before the clamps below use them.
                horizontalScrollRange = viewWidth * currentScale - viewWidth - 2 * horizontalPadding * currentScale;
                verticalScrollRange = bitmapHeight * currentScale - viewHeight - 2 * verticalPadding * currentScale;
                Log.d("dmi", "scalebottom " + verticalScrollRange+ "right " + horizontalScrollRange);

                // If either zoomed side still fits the view, the zoom is centred on the view;
                // otherwise it follows the fingers. In both cases a shrinking step pulls the
                // translation back into [-range, 0].
                if (contentWidth*currentScale <= viewWidth || contentHeight*currentScale <= viewHeight) {
                    imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
                    if (mScaleFactor < 1) {
                        imageMatrix.getValues(matrixValues);
                        float x = matrixValues[Matrix.MTRANS_X];
                        float y = matrixValues[Matrix.MTRANS_Y];
                        if (mScaleFactor < 1) {
                            if (y < -verticalScrollRange)
                                imageMatrix.postTranslate(0, -(y + verticalScrollRange));
                            else if (y > 0)
                                imageMatrix.postTranslate(0, -y);

                            if (x < -horizontalScrollRange)
                                imageMatrix.postTranslate(-(x + horizontalScrollRange), 0);
                            else if (x > 0)
                                imageMatrix.postTranslate(-x, 0);


                            setImageMatrix(imageMatrix);
                            invalidate();
                            Log.d("dmi", "x" + x + "y " + y+"bottom"+verticalScrollRange+"right"+horizontalScrollRange);


                        }
                    }
                } else {
                    imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {

                        if (x < -horizontalScrollRange)
                            imageMatrix.postTranslate(-(x + horizontalScrollRange), 0);
                        else if (x > 0)
                            imageMatrix.postTranslate(-x, 0);

                        if (y < -verticalScrollRange)
                            imageMatrix.postTranslate(0, -(y + verticalScrollRange));
                        else if (y > 0)
                            imageMatrix.postTranslate(0, -y);
                    }
                }
                // Once the horizontal range reaches about 0 (scale back at 1), the base fit-width
                // matrix and the pan are restored and pager swiping is turned back on; while
                // zoomed, swiping stays off.
                if(horizontalScrollRange <0.01)
                {
                    weatherData.getMainActivity().pager.setUserInputEnabled(true);
                    // Calculate the scale needed to fill the view width
                    float scalex = viewWidth / bitmapWidth;
                    // Reset to the initial scale, and with it the pan
                    imageMatrix.setScale(scalex, 1);
                    setImageMatrix(imageMatrix);
                    currentScale = 1;
                    verticalOffset = 0;
                }
                else{
                    weatherData.getMainActivity().pager.setUserInputEnabled(false);
                }

            return true;
        }
    }
}
