package com.cyvolor.ajah43;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every audio screen. onCreate calls the setContentView() hook, installs the layout's
 * toolbar as action bar (with Up when a parent screen is reachable) and, once the subclass's
 * onCreate has returned, reports the toolbar colours and runs the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether an activity's parent screen (see getParentClassNamesArray) can be opened. */
  public static class ParentChecker {
    public ParentChecker() {
      super();
    }

    /**
     * True when the activity names a parent class that is another activity declared in this app.
     * style is the app's navigation style; this app has only the toolbar Up ("material"), so it
     * does not change the answer.
     */
    public boolean isReachable(Activity activity, String style) {
      return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());

  /** Runs after the subclass's onCreate, when the stubbed views have been inflated. */
  private final Runnable afterCreate = new Runnable() {
    public final void run() {
      int background = -1;
      int content = -1;
      Toolbar toolbar = findToolbar();
      if (toolbar != null) {
        Drawable drawable = toolbar.getBackground();
        if (drawable instanceof ColorDrawable) {
          background = ((ColorDrawable) drawable).getColor();
        }
        // The toolbar's own context carries the toolbar theme, so this is its content colour.
        content = ThemeAttrs.getTextColor(toolbar.getContext());
      }
      onToolbarSwatchReady(background, content);
      onDelayedAdLoad();
    }
  };

  public AndromoActivity() {
    super();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findToolbar();
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
      }
    }
    // Posted, so it runs only after the subclass's onCreate has returned.
    handler.post(afterCreate);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(afterCreate);
    super.onDestroy();
  }

  /** Up goes to the parent screen found by ParentChecker; AppCompat does the navigation. */
  @Override
  public Intent getSupportParentActivityIntent() {
    ComponentName parent = findParent(this);
    return parent != null ? Intent.makeMainActivity(parent) : null;
  }

  /** Sets the layout of the screen; it must contain the toolbar (R.id.toolbar). */
  protected abstract void setContentView();

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * Called by the screens after inflating their options menu. The base adds no items of its own,
   * so the flag (always false) changes nothing; the result is whether the menu is shown.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return super.onCreateOptionsMenu(menu);
  }

  /** Runs once after onCreate; screens load their ad here. */
  public void onDelayedAdLoad() {
  }

  /**
   * The toolbar's background and content colours, delivered after the subclass's onCreate
   * returned; -1 when there is no such colour.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
  }

  /** Class names of the parent screens; none by default. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /** The base does no window colouring; screens declare whether they colour the window. */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** Screen title and type for analytics (the app has no analytics backend). */
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  private Toolbar findToolbar() {
    return findViewById(R.id.toolbar);
  }

  /** The first parent class name that is another activity of this app, or null. */
  private static ComponentName findParent(AndromoActivity activity) {
    for (String className : activity.getParentClassNamesArray()) {
      if (className == null || className.equals(activity.getClass().getName())) {
        continue;
      }
      ComponentName component = new ComponentName(activity, className);
      try {
        activity.getPackageManager().getActivityInfo(component, 0);
        return component;
      } catch (PackageManager.NameNotFoundException e) {
        // not declared: try the next name
      }
    }
    return null;
  }
}
