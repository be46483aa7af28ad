package com.cyvolor.ajah43;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
public final class ThemeAttrs {
  private ThemeAttrs() {
  }

  /** Resource id held by a theme attribute (e.g. R.attr.toolbar_theme), 0 when unset. */
  public static int resolveResourceId(Context context, int attrId) {
    TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
    try {
      return values.getResourceId(0, 0);
    } finally {
      values.recycle();
    }
  }

  /** The context with the given theme applied on top of its own. */
  public static Context themedContext(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's primary text colour, black when the theme has none. */
  public static int getTextColor(Context themed) {
    TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
    try {
      return values.getColor(0, Color.BLACK);
    } finally {
      values.recycle();
    }
  }

  /** color dimmed by the theme's disabled alpha (0.5 when the theme has none). */
  public static int getSecondaryColor(Context themed, int color) {
    TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
    float alpha;
    try {
      alpha = values.getFloat(0, 0.5f);
    } finally {
      values.recycle();
    }
    return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
  }

  /** Colour value of a theme attribute (e.g. R.attr.colorPrimary), 0 when unset. */
  public static int resolveColor(Context context, int attrId) {
    TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
    try {
      return values.getColor(0, 0);
    } finally {
      values.recycle();
    }
  }
}
