/*
 * Connects HomeActivity's view fields and click methods to views found under a root view, by
 * default the window's decor view. The constructor looks up each required view, assigns it to its
 * field and installs debouncing listeners that call clickErrors, onClick(View), onClick() or
 * clickShowWatch. The clicked views are also kept in fields of this class so that unbind can
 * detach their listeners.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;
import com.renrevex.app.view.BgView;
import com.renrevex.app.view.DataView;

public class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind then throws.
   */
  private HomeActivity target;

  private View view2131230830;

  private View view2131230924;

  private View view2131230847;

  private View view2131231027;

  private View view2131230769;

  @UiThread public HomeActivity_ViewBinding(HomeActivity target) {
    // Looks views up under the decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    target.bgView = Utils.findRequiredViewAsType(source, R.id.bgView, "field 'bgView'", BgView.class);
    target.imgBike = Utils.findRequiredViewAsType(source, R.id.iv_bike, "field 'imgBike'", ImageView.class);
    target.mTextDistance = Utils.findRequiredViewAsType(source, R.id.text_distance, "field 'mTextDistance'", DataView.class);
    target.mTextCalorie = Utils.findRequiredViewAsType(source, R.id.text_calorie, "field 'mTextCalorie'", DataView.class);
    target.mTextRemainBattery = Utils.findRequiredViewAsType(source, R.id.text_remain_battery, "field 'mTextRemainBattery'", DataView.class);
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.txtName, "field 'mTxtName'", TextView.class);
    // rlBikeError is both a field and a click target, so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.rlBikeError, "field 'mLayoutBikeError' and method 'clickErrors'");
    target.mLayoutBikeError = view;
    view2131230924 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickErrors();
      }
    });
    target.mTxtBikeError = Utils.findRequiredViewAsType(source, R.id.txtBikeError, "field 'mTxtBikeError'", TextView.class);
    target.mLayoutProgress = Utils.findRequiredView(source, R.id.rlProgress, "field 'mLayoutProgress'");
    target.mTxtProgress = Utils.findRequiredViewAsType(source, R.id.txtProgress, "field 'mTxtProgress'", TextView.class);
    target.mLayoutStatusPanel = Utils.findRequiredView(source, R.id.llStatusPanel, "field 'mLayoutStatusPanel'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    // imgData and iv_more share onClick(View), which branches on the view id; tv_garage calls the
    // no-argument onClick.
    view = Utils.findRequiredView(source, R.id.imgData, "method 'onClick'");
    view2131230830 = view;
    // The debouncing listener drops further clicks until it re-enables on a later main-thread
    // pass, so a fast double tap acts once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_more, "method 'onClick'");
    view2131230847 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_garage, "method 'onClick'");
    view2131231027 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnShowWatch, "method 'clickShowWatch'");
    view2131230769 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickShowWatch();
      }
    });
  }

  /**
   * Clears every field set in the constructor and removes the listeners; calling it again throws
   * IllegalStateException.
   */
  @Override @CallSuper public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bgView = null;
    target.imgBike = null;
    target.mTextDistance = null;
    target.mTextCalorie = null;
    target.mTextRemainBattery = null;
    target.mTxtName = null;
    target.mLayoutBikeError = null;
    target.mTxtBikeError = null;
    target.mLayoutProgress = null;
    target.mTxtProgress = null;
    target.mLayoutStatusPanel = null;
    target.progressBar = null;

    // Removing the listeners stops the views from holding the activity through them.
    view2131230924.setOnClickListener(null);
    view2131230924 = null;
    view2131230830.setOnClickListener(null);
    view2131230830 = null;
    view2131230847.setOnClickListener(null);
    view2131230847 = null;
    view2131231027.setOnClickListener(null);
    view2131231027 = null;
    view2131230769.setOnClickListener(null);
    view2131230769 = null;
  }
}
