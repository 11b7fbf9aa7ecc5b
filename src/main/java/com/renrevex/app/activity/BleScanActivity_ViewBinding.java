/*
 * Binds BleScanActivity's list, failure and scanning views by id, and sends clicks on both the
 * scanning view and the scan-again button to clickScanAgain through debouncing listeners. It keeps
 * its own references to the two clickable views so that unbind can remove their listeners after
 * clearing the activity's fields. unbind works only once; a second call throws
 * IllegalStateException.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class BleScanActivity_ViewBinding implements Unbinder {
  private BleScanActivity target;

  /**
   * Separate from the activity's field of the same name, which unbind nulls before this listener
   * is removed.
   */
  private View viewScaning;

  private View btnScanAgainView;

  @UiThread
  public BleScanActivity_ViewBinding(BleScanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BleScanActivity_ViewBinding(final BleScanActivity target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.viewScanFail = Utils.findRequiredView(source, R.id.viewScanFail, "field 'viewScanFail'");
    View view;
    // This view both fills a field and takes a click handler, so the description names both.
    view = Utils.findRequiredView(source, R.id.scaning, "field 'viewScaning' and method 'clickScanAgain'");
    target.viewScaning = view;
    viewScaning = view;
    // A debouncing listener ignores a rapid second tap, so a double tap does not restart the scan
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickScanAgain(p0);
      }
    });
    // The button is held only here, so unbind can still reach it.
    view = Utils.findRequiredView(source, R.id.btnScanAgain, "method 'clickScanAgain'");
    btnScanAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickScanAgain(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BleScanActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind fail at the check above.
    this.target = null;

    target.listView = null;
    target.viewScanFail = null;
    target.viewScaning = null;

    viewScaning.setOnClickListener(null);
    viewScaning = null;
    btnScanAgainView.setOnClickListener(null);
    btnScanAgainView = null;
  }
}
