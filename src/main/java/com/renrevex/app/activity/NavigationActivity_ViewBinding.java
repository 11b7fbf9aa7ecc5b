/*
 * Binds four text views of a NavigationActivity and connects the start-navigation view to its
 * onClick method, then undoes both in unbind. The constructor looks up each id under the source
 * view and writes the result into the activity's fields. It keeps the click view so unbind can
 * later detach that view's listener. unbind may run only once per binding, and afterwards the
 * activity's four fields are null.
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

public class NavigationActivity_ViewBinding implements Unbinder {
  private NavigationActivity target;

  private View view2131230813;

  @UiThread
  public NavigationActivity_ViewBinding(NavigationActivity target) {
    // For an activity, the lookup root is the window's decor view, so every id in the content
    // layout can be reached.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NavigationActivity_ViewBinding(final NavigationActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws when the id is missing or the view has the wrong type, with an
    // error message that names the field.
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'tvDistance'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tv_unit = Utils.findRequiredViewAsType(source, R.id.distance_unit, "field 'tv_unit'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_startNavi, "method 'onClick'");
    view2131230813 = view;
    // The debouncing listener drops a click that lands in the same frame as another click before
    // it calls onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NavigationActivity target = this.target;
    // A second call finds target already null and throws, so the bindings cannot be cleared twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDistance = null;
    target.tvTime = null;
    target.tvTitle = null;
    target.tv_unit = null;

    view2131230813.setOnClickListener(null);
    view2131230813 = null;
  }
}
