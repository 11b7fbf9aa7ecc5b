/*
 * Connects BikeInfoActivity's seven TextView fields to views found by id under a source view, and
 * clears them again on unbind. The one-argument constructor searches the activity window's decor
 * view. unbind may run only once; a second call throws IllegalStateException.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class BikeInfoActivity_ViewBinding implements Unbinder {
  private BikeInfoActivity target;

  @UiThread
  public BikeInfoActivity_ViewBinding(BikeInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BikeInfoActivity_ViewBinding(BikeInfoActivity target, View source) {
    this.target = target;

    // Each lookup is required and typed; the quoted description names the field in the error
    // raised when the id is missing or the view is not a TextView.
    target.txtBikeName = Utils.findRequiredViewAsType(source, R.id.txtBikeName, "field 'txtBikeName'", TextView.class);
    target.txtBikeVin = Utils.findRequiredViewAsType(source, R.id.txtBikeVin, "field 'txtBikeVin'", TextView.class);
    target.txtWarrantyDate = Utils.findRequiredViewAsType(source, R.id.txtWarrantyDate, "field 'txtWarrantyDate'", TextView.class);
    target.txtWatchVersion = Utils.findRequiredViewAsType(source, R.id.txtWatchVersion, "field 'txtWatchVersion'", TextView.class);
    target.txtBatteryVersion = Utils.findRequiredViewAsType(source, R.id.txtBatteryVersion, "field 'txtBatteryVersion'", TextView.class);
    target.txtMotorVersion = Utils.findRequiredViewAsType(source, R.id.txtMotorVersion, "field 'txtMotorVersion'", TextView.class);
    // The layout id txtMCUVersion feeds the differently cased field txtMcuVersion.
    target.txtMcuVersion = Utils.findRequiredViewAsType(source, R.id.txtMCUVersion, "field 'txtMcuVersion'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BikeInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields are cleared, so a repeat call fails at the check above.
    this.target = null;

    target.txtBikeName = null;
    target.txtBikeVin = null;
    target.txtWarrantyDate = null;
    target.txtWatchVersion = null;
    target.txtBatteryVersion = null;
    target.txtMotorVersion = null;
    target.txtMcuVersion = null;
  }
}
