// Stand-in for the host engine's utilities: pixel sizes.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.view.ViewGroup;

public class UZUtility {

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** "120" or "120px" gives 120; "auto", or anything else that is no number, fills the parent. */
    public static int parseCssPixel(String css) {
        try {
            return Integer.parseInt(css.replace("px", "").trim());
        } catch (NumberFormatException e) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }
}
