/*
 * Activity contract combining display metrics with brightness control.
 */
package sk.quadevia.taxiapp;

import android.util.DisplayMetrics;

public interface IBindServiceActivity extends IBrightness {
    public DisplayMetrics getDisplayMetrics();
}
