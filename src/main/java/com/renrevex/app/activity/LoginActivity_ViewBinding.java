/*
 * Connects LoginActivity's annotated fields to views found by id under a source view and routes
 * clicks on five views to target.onClick. The constructor does every lookup and all listener
 * wiring, and unbind undoes both. A reference to each clickable view is kept in the view-numbered
 * fields so their listeners can be removed later. Each instance can be unbound once.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

import li.xiangyang.android.touchable_controls.TouchableImageView;
import li.xiangyang.android.touchable_controls.TouchableTextView;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private LoginActivity target;

  private View view2131231043;
  private View view2131231048;
  private View view2131231040;
  private View view2131230882;
  private View view2131230773;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.imgReturn = Utils.findRequiredViewAsType(source, R.id.img_return, "field 'imgReturn'", TouchableImageView.class);
    target.edEmail = Utils.findRequiredViewAsType(source, R.id.username, "field 'edEmail'", EditText.class);
    target.edPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'edPassword'", EditText.class);
    // A view that has both a field and a click handler is cast to the field's type and also stored
    // for listener removal.
    view = Utils.findRequiredView(source, R.id.tv_register, "field 'tvRegister' and method 'onClick'");
    target.tvRegister = Utils.castView(view, R.id.tv_register, "field 'tvRegister'", TouchableTextView.class);
    view2131231048 = view;
    // The debouncing listener suppresses a burst of rapid clicks, and every handler forwards to
    // the single onClick, which switches on the view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_mi, "field 'tvMi' and method 'onClick'");
    target.tvMi = Utils.castView(view, R.id.tv_mi, "field 'tvMi'", TouchableTextView.class);
    view2131231043 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_forget, "field 'loginForget' and method 'onClick'");
    target.loginForget = Utils.castView(view, R.id.login_forget, "field 'loginForget'", TouchableTextView.class);
    view2131230882 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_psw_eye, "field 'btnPswEye' and method 'onClick'");
    target.btnPswEye = Utils.castView(view, R.id.btn_psw_eye, "field 'btnPswEye'", Button.class);
    view2131230773 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // tv_login has no field, so only its listener reference is kept.
    view = Utils.findRequiredView(source, R.id.tv_login, "method 'onClick'");
    view2131231040 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // Bindings can be cleared once; the activity's onDestroy makes that single call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.imgReturn = null;
    target.edEmail = null;
    target.edPassword = null;
    target.tvRegister = null;
    target.tvMi = null;
    target.loginForget = null;
    target.btnPswEye = null;

    // Clearing the listeners drops the anonymous classes that hold target, so the views no longer
    // reference the destroyed activity.
    view2131231048.setOnClickListener(null);
    view2131231048 = null;
    view2131231043.setOnClickListener(null);
    view2131231043 = null;
    view2131230882.setOnClickListener(null);
    view2131230882 = null;
    view2131230773.setOnClickListener(null);
    view2131230773 = null;
    view2131231040.setOnClickListener(null);
    view2131231040 = null;
  }
}
