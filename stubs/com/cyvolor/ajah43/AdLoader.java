// Stand-in for the ad service: the real one shows a content ad; this one shows nothing.
package com.cyvolor.ajah43;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
  private AdLoader() {
  }

  /** Would load an ad into container; the stand-in leaves it empty and hidden. */
  public static void loadAd(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  /** Would start a new ad session; the stand-in has none. */
  public static void refresh() {
  }
}
