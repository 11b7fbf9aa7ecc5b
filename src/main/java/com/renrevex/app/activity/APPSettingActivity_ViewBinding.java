/*
 * ButterKnife view binding for APPSettingActivity: the constructor looks up the unit label and the
 * seven clickable rows in the given view tree and routes each row's clicks to the activity's
 * onClick, and unbind later detaches all of it. The row fields are kept only so unbind can clear
 * their listeners.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class APPSettingActivity_ViewBinding implements Unbinder {
  private APPSettingActivity target;

  private View rlUserSetting;

  private View rl_unit_switch;

  private View rlHelp;

  private View rl_privacy;

  private View rlServiceStation;

  private View rlDataRight;

  private View rl_about;

  @UiThread
  public APPSettingActivity_ViewBinding(APPSettingActivity target) {
    // With no view given, the activity window's decor view is the root searched for the ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public APPSettingActivity_ViewBinding(final APPSettingActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent from the layout, so every id here must exist
    // in the activity's layout. Listeners are debounced, so a repeat click arriving before the
    // first one has been handled is ignored.
    target.txtUnitSystem = Utils.findRequiredViewAsType(source, R.id.txtUintSystem, "field 'txtUnitSystem'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rlUserSetting, "method 'onClick'");
    rlUserSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All rows share the activity's single onClick, which dispatches on the clicked view's id.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_unit_switch, "method 'onClick'");
    rl_unit_switch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlHelp, "method 'onClick'");
    rlHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_privacy, "method 'onClick'");
    rl_privacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlServiceStation, "method 'onClick'");
    rlServiceStation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlDataRight, "method 'onClick'");
    rlDataRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_about, "method 'onClick'");
    rl_about = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    APPSettingActivity target = this.target;
    // Unbinding twice fails fast: target is cleared first, so a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity field and every listener drops the references from the views to the
    // activity, so the views no longer keep it reachable after unbinding.
    target.txtUnitSystem = null;

    rlUserSetting.setOnClickListener(null);
    rlUserSetting = null;
    rl_unit_switch.setOnClickListener(null);
    rl_unit_switch = null;
    rlHelp.setOnClickListener(null);
    rlHelp = null;
    rl_privacy.setOnClickListener(null);
    rl_privacy = null;
    rlServiceStation.setOnClickListener(null);
    rlServiceStation = null;
    rlDataRight.setOnClickListener(null);
    rlDataRight = null;
    rl_about.setOnClickListener(null);
    rl_about = null;
  }
}
