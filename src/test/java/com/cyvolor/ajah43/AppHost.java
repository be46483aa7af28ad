package com.cyvolor.ajah43;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Android plays for the app under Robolectric: it starts the services that
 * the app starts or binds, runs their work and the app's AsyncTasks, and gives the shadowed
 * MediaPlayer media info (a duration) for every data source. Nothing of the app's own logic is here.
 */
public final class AppHost {
  /** The screens with every job; each joined screen is added here, so every screen test runs on it. */
  public static final String[] PLAYER_SCREENS = {"Audio528688"};
  /** All screens: those above, and those that only open their playlist and show track info. */
  public static final String[] SCREENS = PLAYER_SCREENS;

  /** Duration the host reports for every media data source. */
  public static final int MEDIA_DURATION_MS = 30000;

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  private final ArrayDeque<Runnable> backgroundWork = new ArrayDeque<>();
  private int startId;
  /** The intent the cache service is bound with; it is never started with it. */
  private final Intent cache;

  public AppHost() {
    newLocalBroadcastManager();
    ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
    // The screens bind the playback service with several intents, the cache service with one.
    Intent audio = new Intent(app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
    cache = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
  }

  /** Test parameters: one screen name each. */
  public static List<Object[]> parameters(String... screens) {
    List<Object[]> parameters = new ArrayList<>();
    for (String screen : screens) {
      parameters.add(new Object[] {screen});
    }
    return parameters;
  }

  @SuppressWarnings("unchecked")
  public static Class<? extends Activity> screenClass(String screen) {
    try {
      return (Class<? extends Activity>) Class.forName("com.cyvolor.ajah43." + screen);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(screen, e);
    }
  }

  /** A screen's own string array, e.g. array("Audio528688", "track_titles"). */
  public String[] array(String screen, String name) {
    return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName()));
  }

  /** Launches a screen as the launcher does (MAIN, LAUNCHER), then lets everything it started run. */
  public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    settle();
    return controller;
  }

  /** Records the names of the broadcasts a screen's playlist manager sends, as they arrive. */
  public List<String> playlistEvents(String screen) {
    List<String> events = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
      filter.addAction("com.cyvolor.ajah43." + screen + ".PlaylistManager.broadcast." + event);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    return events;
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    return (T) service(type.getName());
  }

  private Service service(String className) {
    Service service = services.get(className);
    if (service == null) {
      try {
        service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(className, service);
    }
    return service;
  }

  /** Selects the entry of a group in the context menu a long press on a row of the screen's list opens. */
  public static void select(Activity activity, int row, int group) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        activity.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("row " + row + " has no context-menu entry of group " + group);
  }

  /** Runs started services, background tasks and the main looper until nothing is left to do. */
  public void settle() {
    for (int round = 0; round < 200; round++) {
      boolean worked = false;
      shadowOf(Looper.getMainLooper()).idle();
      // As on a device, every start reaches onStartCommand before the IntentServices' workers run.
      Intent intent;
      List<IntentService> workers = new ArrayList<>();
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        // Robolectric lists bound intents among the started ones, but binding starts nothing.
        if (intent.filterEquals(cache)) {
          continue;
        }
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
          workers.add((IntentService) service);
        }
        worked = true;
      }
      for (IntentService worker : workers) {
        shadowOf(workerLooper(worker)).idle();
      }
      while (!backgroundWork.isEmpty()) {
        backgroundWork.poll().run();
        worked = true;
      }
      if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }

  /** Lets playback time pass on the main looper, then settles. */
  public void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    settle();
  }

  /**
   * Each test is a new process: the support library's LocalBroadcastManager is a static the
   * sandbox keeps, so without a new one the receivers that earlier tests left registered would
   * hear this test's broadcasts.
   */
  private static void newLocalBroadcastManager() {
    try {
      Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Looper workerLooper(IntentService service) {
    try {
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper) field.get(service);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** What the screen shows: the title, then each visible view that has an id, rows included. */
  public static String describe(Activity activity) {
    ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
    StringBuilder out = new StringBuilder("title: ").append(bar != null ? bar.getTitle() : activity.getTitle()).append('\n');
    describe(activity.getWindow().getDecorView(), "", out);
    return out.toString();
  }

  private static void describe(View view, String indent, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String state = null;
    if (view instanceof TextView) {
      state = "\"" + ((TextView) view).getText() + "\"";
    } else if (view instanceof SeekBar || view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
      ProgressBar bar = (ProgressBar) view;
      state = bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " disabled");
    } else if (view instanceof ImageView) {
      state = "shown";
    }
    if (view.getId() != View.NO_ID && state != null) {
      out.append(indent).append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(state).append('\n');
    }
    if (view instanceof RecyclerView) {
      // Every row, as the list shows it when scrolled to it.
      RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
        RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
        adapter.bindViewHolder(row, i);
        out.append(indent).append("row ").append(i).append(row.itemView.isActivated() ? " (current)" : "").append(":\n");
        describe(row.itemView, indent + "  ", out);
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        describe(group.getChildAt(i), indent, out);
      }
    }
  }
}
