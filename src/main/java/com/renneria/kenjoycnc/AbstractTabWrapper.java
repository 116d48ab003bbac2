/*
 * Base class for a tab in a TabHost. The constructor adds the tab, and the host activity forwards
 * lifecycle, connection and result callbacks to it. Every callback does nothing by default except
 * onConnected.
 */
package com.renneria.kenjoycnc;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.renneria.kenjoycnc.control.GrblController;

public abstract class AbstractTabWrapper implements View.OnClickListener {
  protected GrblController controller;
  protected ControllerActivity activity;

  /**
   * Adds the tab immediately; controller stays null until onConnected runs.
   */
  public AbstractTabWrapper(ControllerActivity activity, TabHost tabHost, int layout, String tag, String indicator) {
    this.activity = activity;

    TabHost.TabSpec spec = tabHost.newTabSpec(tag).setContent(layout).setIndicator(indicator);
    tabHost.addTab(spec);
  }

  @Override
  public void onClick(View v) {

  }

  /**
   * Subclasses that override this must call super, or controller stays null.
   */
  public void onConnected() {
    controller = activity.getController();
  }

  public void onDisconnected() {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onStop() {
  }

  public void release() {
  }

  public void onResume() {
  }

  public void onPause() {
  }
}
