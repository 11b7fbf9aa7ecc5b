/*
 * Connects GarageActivity's fields to the views of a layout and routes clicks on five views to its
 * handler methods; unbind reverses both. The single-argument constructor uses the window's decor
 * view as the source, so the content view must already be set, as onCreate does before
 * ButterKnife.bind. Each lookup is required: a missing id throws, and the message quotes the field
 * or method name.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;
import com.renrevex.app.view.BikeCheckProcessView;

public class GarageActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, so a null target means the bindings were already released.
   */
  private GarageActivity target;

  /**
   * The five view fields keep the clicked views so that unbind can remove their listeners.
   * tv_disconnect_bike and llEditName have no activity field, so these fields are the only
   * references to them here.
   */
  private View view2131230869;

  private View view2131231021;

  private View view2131230759;

  private View view2131231024;

  private View view2131230870;

  @UiThread
  public GarageActivity_ViewBinding(GarageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GarageActivity_ViewBinding(final GarageActivity target, View source) {
    this.target = target;

    View view;
    target.processCheck = Utils.findRequiredViewAsType(source, R.id.progressCheck, "field 'processCheck'", BikeCheckProcessView.class);
    target.tvBikeDistance = Utils.findRequiredViewAsType(source, R.id.tv_bike_distance, "field 'tvBikeDistance'", TextView.class);
    target.vCheckAllGood = Utils.findRequiredView(source, R.id.llCheckAllGood, "field 'vCheckAllGood'");
    view = Utils.findRequiredView(source, R.id.llCheckErrors, "field 'vCheckErrors' and method 'clickErrors'");
    target.vCheckErrors = view;
    view2131230869 = view;
    // The debouncing listener drops further clicks until it resets on the main thread, so a quick
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickErrors();
      }
    });
    target.txtBikeError = Utils.findRequiredViewAsType(source, R.id.txtBikeError, "field 'txtBikeError'", TextView.class);
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.txtName, "field 'mTxtName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_check_bike, "field 'btnCheckBike' and method 'onClick'");
    target.btnCheckBike = view;
    view2131231021 = view;
    // Both tv_check_bike and tv_disconnect_bike pass the clicked view to onClick, which switches
    // on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBikeInfo, "field 'btnBikeInfo' and method 'clickBikeInfo'");
    target.btnBikeInfo = view;
    view2131230759 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBikeInfo();
      }
    });
    target.imgBike = Utils.findRequiredViewAsType(source, R.id.iv_bike, "field 'imgBike'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_disconnect_bike, "method 'onClick'");
    view2131231024 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llEditName, "method 'clickName'");
    view2131230870 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickName();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GarageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a second unbind call throws instead of running the cleanup
    // again.
    this.target = null;

    target.processCheck = null;
    target.tvBikeDistance = null;
    target.vCheckAllGood = null;
    target.vCheckErrors = null;
    target.txtBikeError = null;
    target.mTxtName = null;
    target.btnCheckBike = null;
    target.btnBikeInfo = null;
    target.imgBike = null;

    // Removing the listeners stops the views from holding the activity through the anonymous
    // listener classes.
    view2131230869.setOnClickListener(null);
    view2131230869 = null;
    view2131231021.setOnClickListener(null);
    view2131231021 = null;
    view2131230759.setOnClickListener(null);
    view2131230759 = null;
    view2131231024.setOnClickListener(null);
    view2131231024 = null;
    view2131230870.setOnClickListener(null);
    view2131230870 = null;
  }
}
