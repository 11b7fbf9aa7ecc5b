/*
 * Binds NavDestinationActivity's input box, result list, clear icon and header to its layout. It
 * routes typing to inputChangeSearch and both taps to the shared onClick method. unbind undoes
 * every link, and it may be called only once.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class NavDestinationActivity_ViewBinding implements Unbinder {
  private NavDestinationActivity target;

  @UiThread
  public NavDestinationActivity_ViewBinding(NavDestinationActivity target) {
    // With no view given, lookups search the activity's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NavDestinationActivity_ViewBinding(final NavDestinationActivity target, View source) {
    this.target = target;

    View view;
    // Lookup and type check are separate steps so that the same View can also receive the text
    // watcher.
    view = Utils.findRequiredView(source, R.id.ed_input, "field 'edInput' and method 'inputChangeSearch'");
    target.edInput = Utils.castView(view, R.id.ed_input, "field 'edInput'", EditText.class);
    view2131230801 = view;
    // Only onTextChanged acts. It calls inputChangeSearch on every edit, including clearing the
    // text.
    textWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.inputChangeSearch();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(textWatcher);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.img_clear, "field 'imgClear' and method 'onClick'");
    target.imgClear = Utils.castView(view, R.id.img_clear, "field 'imgClear'", ImageView.class);
    // Kept so unbind can detach this listener.
    view2131230835 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both the clear icon and the header pass the tapped view to one onClick, which must tell
        // them apart by the view given.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.head, "field 'rl_head' and method 'onClick'");
    target.rl_head = Utils.castView(view, R.id.head, "field 'rl_head'", RelativeLayout.class);
    view2131230815 = view;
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
    NavDestinationActivity target = this.target;
    // A second unbind throws instead of failing silently on null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edInput = null;
    target.listView = null;
    target.imgClear = null;
    target.rl_head = null;

    ((TextView) view2131230801).removeTextChangedListener(textWatcher);
    textWatcher = null;
    // The watcher is removed before the references are dropped, so the input box no longer calls
    // into the activity.
    view2131230801 = null;
    view2131230835.setOnClickListener(null);
    view2131230835 = null;
    view2131230815.setOnClickListener(null);
    view2131230815 = null;
  }

  private View view2131230801;
  private TextWatcher textWatcher;
  private View view2131230835;
  private View view2131230815;
}
