/*
 * Resolves attributes of a context's theme, following references, to resource ids and colours.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads themes and colours from theme attributes.
 */
public final class ThemeUtils
{
    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getThemeResId(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        // Answers 0 when the theme does not define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context)
    {
        // Opaque black when the theme does not define textColorPrimary.
        return color(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's accent colour, or the fallback where it has none. */
    public static int getAccentColor(Context context, int fallback)
    {
        return color(context, R.attr.colorAccent, fallback);
    }

    private static int color(Context context, int attr, int fallback)
    {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return fallback;
        // A literal colour in the theme is returned directly; otherwise the attribute points at a
        // colour resource, which may be a state list, and its default colour is used.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
    }
}
