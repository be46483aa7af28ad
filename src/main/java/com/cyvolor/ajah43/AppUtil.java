package com.cyvolor.ajah43;

import android.content.Context;

/** The app's name, for texts that need it. */
public final class AppUtil {
  private AppUtil() {
  }

  /** String resource id of the app name (the manifest's label), 0 when it has none. */
  public static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The string appNameId names, or the app's label when the id is not set (-1 or 0). */
  public static String getAppName(Context context, int appNameId) {
    if (appNameId > 0) {
      return context.getString(appNameId);
    }
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}
