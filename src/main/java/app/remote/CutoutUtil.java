/*
 * Lets window content extend into display cutouts on the short edges.
 */
package app.remote;

import android.view.WindowManager;

public abstract class CutoutUtil {
    public static void setShortEdgeCutout(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = 1;
    }
}
