/*
 * Connects MainActivity's annotated fields and click methods to its layout. The constructor looks
 * up each required view by id and stores it in the activity. It also attaches debounced click
 * listeners that call clickNav and onClickHideWatch. unbind clears the stored views and listeners,
 * and it may be called only once.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;
import com.renrevex.app.view.DataView;
import com.renrevex.app.view.GearTextView;
import com.renrevex.app.view.SportDialPlateBg;
import com.renrevex.app.view.sportdialplate.SportDialPlate;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no view given, lookups search the activity's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception if the id is missing or the view has another
    // type. A layout without one of these views cannot be shown.
    target.mSportDialPlate = Utils.findRequiredViewAsType(source, R.id.mSportDialPlate, "field 'mSportDialPlate'", SportDialPlate.class);
    target.mSportDialPlateBg = Utils.findRequiredViewAsType(source, R.id.mSportDialPlateBg, "field 'mSportDialPlateBg'", SportDialPlateBg.class);
    target.tv_gear0 = Utils.findRequiredViewAsType(source, R.id.tv_gear0, "field 'tv_gear0'", GearTextView.class);
    target.tv_gear1 = Utils.findRequiredViewAsType(source, R.id.tv_gear1, "field 'tv_gear1'", GearTextView.class);
    target.tv_gear2 = Utils.findRequiredViewAsType(source, R.id.tv_gear2, "field 'tv_gear2'", GearTextView.class);
    target.tv_gear3 = Utils.findRequiredViewAsType(source, R.id.tv_gear3, "field 'tv_gear3'", GearTextView.class);
    target.text_distance = Utils.findRequiredViewAsType(source, R.id.text_distance, "field 'text_distance'", DataView.class);
    target.text_total_distance = Utils.findRequiredViewAsType(source, R.id.text_total_distance, "field 'text_total_distance'", DataView.class);
    target.text_remain_distance = Utils.findRequiredViewAsType(source, R.id.text_remain_distance, "field 'text_remain_distance'", DataView.class);
    // llNav is both a field and a click target, so it is looked up once and used for both.
    view = Utils.findRequiredView(source, R.id.llNav, "field 'llNav' and method 'clickNav'");
    target.llNav = view;
    // Kept so unbind can remove the listener later.
    view2131230871 = view;
    // ButterKnife's debouncing listener drops a click that arrives while another debounced click
    // is still being handled. This stops a double tap from opening navigation twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNav();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHideWatch, "method 'onClickHideWatch'");
    view2131230763 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickHideWatch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of failing silently on null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSportDialPlate = null;
    target.mSportDialPlateBg = null;
    target.tv_gear0 = null;
    target.tv_gear1 = null;
    target.tv_gear2 = null;
    target.tv_gear3 = null;
    target.text_distance = null;
    target.text_total_distance = null;
    target.text_remain_distance = null;
    target.llNav = null;

    // Removes the listeners so the views no longer point back to the activity.
    view2131230871.setOnClickListener(null);
    view2131230871 = null;
    view2131230763.setOnClickListener(null);
    view2131230763 = null;
  }

  private View view2131230871;
  private View view2131230763;
}
