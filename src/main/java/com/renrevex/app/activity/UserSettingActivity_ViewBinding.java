/*
 * Connects the views of UserSettingActivity's layout to the activity. It fills the activity's view
 * fields and attaches click listeners that call the matching change_* handler or clickLogout. Each
 * clicked view is also kept in its own field, so unbind can detach its listener later. unbind then
 * clears every field and may run only once per binding.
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

import de.hdodenhof.circleimageview.CircleImageView;

public class UserSettingActivity_ViewBinding implements Unbinder {
  private UserSettingActivity target;

  private View view2131230939;

  private View view2131230949;

  private View view2131230940;

  private View view2131230954;

  private View view2131230946;

  private View view2131230947;

  private View view2131231072;

  private View view2131230945;

  @UiThread
  public UserSettingActivity_ViewBinding(UserSettingActivity target) {
    // Looks up views in the window's decor view, so the activity's content must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserSettingActivity_ViewBinding(final UserSettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is not in the layout or the view has another type.
    // The quoted text names the field in that error message.
    target.mIvAvator = Utils.findRequiredViewAsType(source, R.id.iv_avator, "field 'mIvAvator'", CircleImageView.class);
    target.mTvNickname = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'mTvNickname'", TextView.class);
    target.mTvBirthday = Utils.findRequiredViewAsType(source, R.id.tv_birthday, "field 'mTvBirthday'", TextView.class);
    target.mTvGender = Utils.findRequiredViewAsType(source, R.id.tv_gender, "field 'mTvGender'", TextView.class);
    target.mTvHeight = Utils.findRequiredViewAsType(source, R.id.tv_height, "field 'mTvHeight'", TextView.class);
    target.mTvWeight = Utils.findRequiredViewAsType(source, R.id.tv_weight, "field 'mTvWeight'", TextView.class);
    target.mTvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'mTvEmail'", TextView.class);
    // The local view is reused for each clickable row. It is copied into a field first, so unbind
    // can still reach that row after view is reassigned.
    view = Utils.findRequiredView(source, R.id.rl_avator, "method 'change_avator'");
    view2131230939 = view;
    // A debouncing listener drops repeat clicks that arrive in quick succession, so a fast double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_avator();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_nickname, "method 'change_nickname'");
    view2131230949 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_nickname();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_birthday, "method 'change_birthday'");
    view2131230940 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_birthday();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_weight, "method 'change_weight'");
    view2131230954 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_weight();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_gender, "method 'change_gender'");
    view2131230946 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_gender();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_height, "method 'change_height'");
    view2131230947 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_height();
      }
    });
    view = Utils.findRequiredView(source, R.id.txtLogout, "method 'clickLogout'");
    view2131231072 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLogout();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_email, "method 'change_email'");
    view2131230945 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change_email();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UserSettingActivity target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of touching the
    // detached views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields keeps them from holding on to views of a layout that is being
    // torn down.
    target.mIvAvator = null;
    target.mTvNickname = null;
    target.mTvBirthday = null;
    target.mTvGender = null;
    target.mTvHeight = null;
    target.mTvWeight = null;
    target.mTvEmail = null;

    // Removing each listener drops its reference to the activity, so the views no longer keep the
    // activity alive.
    view2131230939.setOnClickListener(null);
    view2131230939 = null;
    view2131230949.setOnClickListener(null);
    view2131230949 = null;
    view2131230940.setOnClickListener(null);
    view2131230940 = null;
    view2131230954.setOnClickListener(null);
    view2131230954 = null;
    view2131230946.setOnClickListener(null);
    view2131230946 = null;
    view2131230947.setOnClickListener(null);
    view2131230947 = null;
    view2131231072.setOnClickListener(null);
    view2131231072 = null;
    view2131230945.setOnClickListener(null);
    view2131230945 = null;
  }
}
