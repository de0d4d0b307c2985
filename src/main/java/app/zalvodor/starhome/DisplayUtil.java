/*
 * Holds the screen density and pixel size in static fields for other code to read. Each field
 * stays 0 until setDensity or loadScreenSize fills it.
 */
package app.zalvodor.starhome;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayUtil {

    public static double density = 0;
    public static double screenWidth = 0, screenHeight = 0;

    public static void setDensity(Context ctx)
    {
        int scale = ctx.getResources().getDisplayMetrics().densityDpi;
        // Scales against the 160 dpi baseline, so 480 dpi gives 480 / 160 = 3.0.
        density = scale / (double) DisplayMetrics.DENSITY_DEFAULT;
    }

    public static void loadScreenSize(Context context) {
        Activity a = (Activity) context;
        Display d = a.getWindowManager().getDefaultDisplay();

        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
    }
}
