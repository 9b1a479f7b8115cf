/*
 * Resolves colours from the theme of a given context. Callers wrap a context with getThemeContext
 * to read another theme, such as the toolbar's, and then ask it for its primary and secondary text
 * colours.
 */
package com.briritra.hanishakir;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the player controls, taken from the app theme and its toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // With resolveRefs true, a colour given by reference ends with resourceId set and is
        // loaded from resources, while a literal colour has resourceId 0 and is held in data. An
        // attribute the theme lacks yields 0.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The resource a theme attribute refers to; 0 when there is none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour of a themed context, for the active controls. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, for the inactive controls; else the active colour. */
    public static int getSecondaryColor(Context themed, int activeColor) {
        // The secondary colour is used only when it resolves to a resource; otherwise activeColor
        // is returned.
        return getAttrResourceId(themed, android.R.attr.textColorSecondary) != 0
                ? resolveColor(themed, android.R.attr.textColorSecondary) : activeColor;
    }
}
