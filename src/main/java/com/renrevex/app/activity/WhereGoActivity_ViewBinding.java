/*
 * Connects WhereGoActivity's layout to the activity. It fills the title, list and container
 * fields, and routes clicks on txtMine and txtSearch to the same onClick(View) handler. unbind
 * detaches both listeners and clears every reference, and it may run only once.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class WhereGoActivity_ViewBinding implements Unbinder {
  private WhereGoActivity target;

  private View view2131231095;

  private View view2131231081;

  @UiThread
  public WhereGoActivity_ViewBinding(WhereGoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WhereGoActivity_ViewBinding(final WhereGoActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    // txtMine is both a field and a click target, so it is found once and then cast. The handler
    // receives the clicked view, which is how onClick tells the two buttons apart.
    view = Utils.findRequiredView(source, R.id.txt_mine, "field 'txtMine' and method 'onClick'");
    target.txtMine = Utils.castView(view, R.id.txt_mine, "field 'txtMine'", TextView.class);
    view2131231095 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.listHistory = Utils.findRequiredViewAsType(source, R.id.list_history, "field 'listHistory'", ListView.class);
    target.ll_list = Utils.findRequiredViewAsType(source, R.id.ll_list, "field 'll_list'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.txtSearch, "method 'onClick'");
    view2131231081 = view;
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
    WhereGoActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.txtMine = null;
    target.listHistory = null;
    target.ll_list = null;

    view2131231095.setOnClickListener(null);
    view2131231095 = null;
    view2131231081.setOnClickListener(null);
    view2131231081 = null;
  }
}
