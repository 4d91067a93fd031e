/*
 * Static styling helpers: one picks black or white text for a hex background colour by its
 * weighted brightness, and the other paints an activity's action bar and status bar from the app's
 * colour resources.
 */
package com.zenlavan.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.zenlavan.gnatmobile5.R;

public class ColorAndStyleAdmin {

    public static class TextColorFixer {
        public static String colorTextConverter(String bgcolor) {
            String r, g, b;
            String result = "#000000";
            double brightness;

            // Expects bare hex digits with no '#'; the masks below keep only the low 24 RGB bits,
            // so an alpha prefix such as FF in "FF336699" is ignored.
            int colorT = (int) Long.parseLong(bgcolor, 16);
            r = ((colorT & 0xFF0000) >> 16) + "";
            double rr = Double.parseDouble(r);
            g = ((colorT & 0x00FF00) >> 8) + "";
            double gr = Double.parseDouble(g);
            b = (colorT & 0x0000FF) + "";
            double br = Double.parseDouble(b);
            // For "336699": 0.299*51 + 0.587*102 + 0.114*153 ≈ 92.6, which is at or below 186, so
            // white text is returned.
            brightness = (0.299 * rr + 0.587 * gr + 0.114 * br);
            if (brightness <= 186) result = "#FFFFFF";
            else result = "#000000";

            return result;
        }
    }

    public static class ColorLayoutFixer {
        public static void upperColorManager(Activity activity) {
            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(
                    activity.getResources().getColor(R.color.GNATMobileFlatPrimaryColor)));
            Window window = activity.getWindow();
            window.setStatusBarColor(activity.getResources()
                    .getColor(R.color.GNATMobileFlatSecondaryColor, activity.getTheme()));
        }
    }

}
