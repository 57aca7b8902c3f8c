package dmi.byvejr.vejret.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

public class Utils {

    /**
     * Reads the color from the theme declared for this activity in the manifest, not from a theme
     * applied at runtime. If the attribute is missing the result is black; if the activity cannot
     * be found it is 0.
     */
    public static int getColorAttr(Activity activity, @AttrRes int attr) {
        int[] attrs = new int[]{ attr };
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            TypedArray ta = activity.obtainStyledAttributes(info.theme, attrs);
            int color = ta.getColor(0, Color.BLACK);
            ta.recycle();
            return color;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getColorByThemeAttr(Context context, int colorAttr, int defaultColor) {
        TypedValue tv = new TypedValue();
        int color = defaultColor;
        // With resolveRefs true, a reference is followed to its final value. The default color is
        // returned when the attribute is not in the theme.
        if (context.getTheme().resolveAttribute(colorAttr, tv, true)) {
            color = tv.data;
        }
        return color;
    }

    /**
     * Resolves a color theme attribute to an Android color resource.
     */
    @ColorInt
    public static int resolveColorAttr(Context context, @AttrRes int resId) {
        TypedValue typedValue = resolveThemeAttr(context, resId);
        int colorRes;
        // A nonzero resourceId means the attribute points at a color resource, which ContextCompat
        // then resolves against this context; otherwise data holds the color itself (0 when the
        // attribute is absent).
        if (typedValue.resourceId != 0) {
            colorRes = typedValue.resourceId;
        } else {
            return typedValue.data;
        }
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Resolves a theme attribute to an Android resource.
     */
    public static TypedValue resolveThemeAttr(Context context, @AttrRes int resId) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // The boolean result is ignored. If the attribute is not found, the returned value keeps
        // resourceId 0.
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue;
    }

}
