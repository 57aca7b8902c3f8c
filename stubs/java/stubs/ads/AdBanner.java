package stubs.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view (the ad network's SDK is not part of this build). It
 * is a plain solid bar with the word "Annonce" on it, as high as a standard phone banner (50 dp).
 * It keeps what it was asked to do: how many ads were requested, whether the last request allowed
 * personalised ads, and whether it was destroyed.
 */
public class AdBanner extends TextView {
    public static final int BANNER_HEIGHT_DP = 50;

    private int loadCount = 0;
    private boolean personalized = false;
    private boolean destroyed = false;

    public AdBanner(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Annonce");
    }

    /**
     * Banner height in pixels for this screen's density.
     */
    public int getBannerHeight() {
        return (int) (BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Requests an ad. personalized says whether the user consented to personalised ads.
     */
    public void loadAd(boolean personalized) {
        if (destroyed)
            return;
        this.personalized = personalized;
        loadCount++;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public boolean isLoaded() {
        return loadCount > 0 && !destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
