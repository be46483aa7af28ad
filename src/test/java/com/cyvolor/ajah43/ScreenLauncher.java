package com.cyvolor.ajah43;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the screen named by -Dscreen (default Audio528688) under Robolectric as the
 * launcher does, lets its services and tasks run, and prints what it shows, the playlist manager's broadcasts and its status.
 * -Dstarts=2 closes it and starts it again, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
  @Test
  public void start() throws Exception {
    String name = System.getProperty("screen", "Audio528688");
    Class<? extends Activity> screen = AppHost.screenClass(name);
    AppHost host = new AppHost();
    List<String> playlistEvents = host.playlistEvents(name);
    for (int run = 1; run <= Integer.getInteger("starts", 1); run++) {
      ActivityController<? extends Activity> controller = host.launch(screen);
      System.out.println("== start " + run + " of " + name + ": playlist " + playlistEvents + ", status " + playlistStatus(name));
      playlistEvents.clear();
      System.out.println(AppHost.describe(controller.get()));
      controller.pause().stop().destroy();
      host.settle();
    }
  }

  private static Object playlistStatus(String name) throws Exception {
    for (Method method : Class.forName("com.cyvolor.ajah43." + name + "_PlaylistManager").getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class && method.getParameterCount() == 1) {
        method.setAccessible(true);
        return method.invoke(null, RuntimeEnvironment.getApplication());
      }
    }
    return "unknown";
  }
}
