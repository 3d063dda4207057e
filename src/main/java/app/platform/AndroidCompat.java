/*
 * Thin static pass-throughs to Android framework and ICU calls. Each method forwards its argument
 * to one platform method and returns the result unchanged, so callers reach these APIs through a
 * single class.
 */
package app.platform;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.concurrent.Executor;

import text.TextParamsSource;

// Static wrappers around platform API calls.
public abstract class AndroidCompat {
    /**
     * Returns the ICU digit strings, one string for each decimal digit from zero to nine; a string
     * can be longer than one character.
     */
    public static String[] getDigitStrings(DecimalFormatSymbols decimalFormatSymbols) {
        return decimalFormatSymbols.getDigitStrings();
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    /**
     * Takes an untyped object so callers need not refer to Icon; any argument that is not an Icon
     * throws ClassCastException at the cast.
     */
    public static int getIconResId(Object obj) {
        return ((Icon) obj).getResId();
    }

    /**
     * The four safe-inset getters return the pixel distance from each screen edge that content
     * must keep clear of to avoid the cutout.
     */
    public static int getSafeInsetBottom(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetBottom();
    }

    public static int getSafeInsetLeft(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetLeft();
    }

    public static int getSafeInsetRight(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetRight();
    }

    public static int getSafeInsetTop(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetTop();
    }

    public static int getScaledHoverSlop(ViewConfiguration viewConfiguration) {
        return viewConfiguration.getScaledHoverSlop();
    }

    /**
     * Delegates to the app's own TextParamsSource rather than to a framework object.
     */
    public static PrecomputedText.Params getTextMetricsParams(TextParamsSource textParamsSource) {
        return textParamsSource.getTextMetricsParams();
    }

    public static void setFirstBaselineToTopHeight(TextView textView, int i) {
        textView.setFirstBaselineToTopHeight(i);
    }

    /**
     * The shorter name forwards to shouldShowMenuShortcutsWhenKeyboardPresent.
     */
    public static boolean shouldShowMenuShortcuts(ViewConfiguration viewConfiguration) {
        return viewConfiguration.shouldShowMenuShortcutsWhenKeyboardPresent();
    }
}
