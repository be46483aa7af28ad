package com.cyvolor.ajah43;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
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

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android plays for the app under Robolectric: it starts the services that
 * the app starts or binds, runs their work and the app's AsyncTasks, and gives the shadowed
 * MediaPlayer media info (a duration) for every data source. Nothing of the app's own logic is here.
 */
public final class AppHost {
  /** The screens with a player (playback, download cache, sound and share entries); the player tests run on each. */
  public static final String[] PLAYER_SCREENS = {"Audio528688", "Audio527785", "Audio527787", "Audio528259", "Audio528680", "Audio528243"};
  /** The screens that only open their playlist and show track info. */
  private static final String[] INFO_SCREENS = {"Audio528252", "Audio527783"};
  /** All screens: those of both lists above. */
  public static final String[] SCREENS = Stream.concat(Arrays.stream(PLAYER_SCREENS), Arrays.stream(INFO_SCREENS)).toArray(String[]::new);

  /** Duration the host reports for every media data source. */
  public static final int MEDIA_DURATION_MS = 30000;

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  private final ArrayDeque<Runnable> backgroundWork = new ArrayDeque<>();
  private int startId;
  /** The intent the screens bind the cache service with; nothing starts the service with it. */
  private final Intent cache = new Intent(app, AudioCacheService.class);

  public AppHost() {
    // Each test is a new process: no receiver of an earlier test's screens stays registered.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
    // As on a device, the app may modify system settings only once the user allows it (here:
    // shadowOf(app).grantPermissions(WRITE_SETTINGS)).
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    // A file descriptor data source is its file and offset, as a real reader sees the same bytes.
    DataSource.setFileDescriptorTransform((fd, offset) -> path(fd) + "@" + offset);
    // The screens bind the playback service with several intents, the cache service with one.
    Intent audio = new Intent(app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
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

  /** The data source that an asset opened with openFd gives MediaPlayer or MediaMetadataRetriever. */
  public DataSource assetDataSource(String asset) throws IOException {
    try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
      return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
  }

  private static String path(FileDescriptor fd) {
    try {
      Field field = FileDescriptor.class.getDeclaredField("fd");
      field.setAccessible(true);
      return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
    } catch (ReflectiveOperationException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Opens a row's context menu as a long press does and selects its entry of that group. */
  public static void selectContextItem(Activity screen, int row, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new IllegalStateException("row " + row + " has no context-menu entry of group " + group);
  }

  /** Records the names of the broadcasts a screen's playlist manager sends, as they arrive; PLAYLIST_NOT_LOADED with its status. */
  public List<String> playlistEvents(String screen) {
    List<String> events = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
      filter.addAction(playlistPrefix(screen) + "broadcast." + event);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        if (event.equals("PLAYLIST_NOT_LOADED")) {
          for (String key : intent.getExtras().keySet()) {
            if (key.endsWith(".STATUS")) {
              event += " " + intent.getStringExtra(key);
            }
          }
        }
        events.add(event);
      }
    }, filter);
    return events;
  }

  /** The action prefix a screen's playlist manager gives (its one static no-argument String method). */
  static String playlistPrefix(String screen) {
    try {
      for (Method method : Class.forName("com.cyvolor.ajah43." + screen + "_PlaylistManager").getDeclaredMethods()) {
        if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == String.class && method.getParameterCount() == 0) {
          method.setAccessible(true);
          return (String) method.invoke(null);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalArgumentException(screen);
  }

  /** Records the playback states the playback service broadcasts (STATE_CHANGED), as they arrive. */
  public List<String> playbackStates() {
    List<String> states = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.cyvolor.ajah43.broadcast.STATE_CHANGED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        states.add(intent.getStringExtra("com.cyvolor.ajah43.extra.STATE"));
      }
    }, filter);
    return states;
  }

  /** Taps a row of a screen's list (scrolled to it first), then settles. */
  public void clickRow(Activity activity, int row) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.scrollToPosition(row);
    shadowOf(Looper.getMainLooper()).idle();
    list.findViewHolderForAdapterPosition(row).itemView.performClick();
    settle();
  }

  /** The first row of a screen's playlist whose track type (its _track_types entry) is type. */
  public int row(String screen, String type) {
    return Arrays.asList(array(screen, "track_types")).indexOf(type);
  }

  /** Makes a screen's playlist manager record a status, as it does when an operation ends there. */
  public void recordPlaylistStatus(String screen, PlaylistStatus status) {
    try {
      Method setStatus = Class.forName("com.cyvolor.ajah43." + screen + "_PlaylistManager").getDeclaredMethod("setStatus", PlaylistStatus.class);
      setStatus.setAccessible(true);
      setStatus.invoke(service("com.cyvolor.ajah43." + screen + "_PlaylistManager"), status);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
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
      // Its worker thread runs only when settle() lets it, after every start has been delivered.
      if (service instanceof IntentService) {
        shadowOf(workerLooper((IntentService) service)).pause();
      }
      services.put(className, service);
    }
    return service;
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
        // Robolectric lists bind intents among the started ones; Android starts no service on a bind.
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

  /**
   * Managed dialogs as Android runs them (Activity's own code): onPrepareDialog before every show,
   * removeDialog dismisses, and showing dialogs are saved and restored when the activity is
   * recreated. Robolectric's ShadowActivity keeps them apart and does none of that. Named in
   * robolectric.properties, so every test runs with it.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected void showDialog(int id) {
      showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
      return Reflector.reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
      Reflector.reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
      Reflector.reflector(ActivityDialogs.class, activity).removeDialog(id);
    }
  }

  @ForType(Activity.class)
  interface ActivityDialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }
}
