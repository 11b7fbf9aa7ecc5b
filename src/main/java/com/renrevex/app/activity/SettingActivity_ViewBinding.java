/*
 * Routes clicks on five views of a SettingActivity. The user-settings view calls userSetting. The
 * unit-switch, manual, privacy and about views all call onClick with the clicked view, which lets
 * that one method tell them apart. No activity fields are bound, so unbind only detaches the five
 * listeners and drops the views, and it throws if run twice.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  private View view2131231033;

  private View view2131231034;

  private View view2131231032;

  private View view2131231031;

  private View view2131231030;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // For an activity, the lookup root is the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when its id is missing, with a message naming the method that needed the
    // view.
    view = Utils.findRequiredView(source, R.id.tv_usersetting, "method 'userSetting'");
    view2131231033 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.userSetting();
      }
    });
    // This view and the next three share onClick(View), and p0 is the view that was clicked.
    view = Utils.findRequiredView(source, R.id.tv_unitswitch, "method 'onClick'");
    view2131231034 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_mannual, "method 'onClick'");
    view2131231032 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_privacy, "method 'onClick'");
    view2131231031 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_about, "method 'onClick'");
    view2131231030 = view;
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
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target marks the binding as cleared, so a later unbind finds null and throws.
    this.target = null;


    // Each of the five listeners set in the constructor is removed, so the views stop holding the
    // activity through the listeners' captured target.
    view2131231033.setOnClickListener(null);
    view2131231033 = null;
    view2131231034.setOnClickListener(null);
    view2131231034 = null;
    view2131231032.setOnClickListener(null);
    view2131231032 = null;
    view2131231031.setOnClickListener(null);
    view2131231031 = null;
    view2131231030.setOnClickListener(null);
    view2131231030 = null;
  }
}
