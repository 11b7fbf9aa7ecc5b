/*
 * Looks up the registration form's title, name, email, two password fields and password-error text
 * under the source view and stores them in a RegisterActivity. It also routes clicks on the
 * register view to the activity's onClick. unbind reverses this: it nulls all six fields and
 * removes the click listener, and it throws if the bindings were already cleared. Each lookup
 * throws with a message naming the field when its id is missing from the layout.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  private View view2131230820;

  @UiThread
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    // The window's decor view is used as the root, so the whole activity hierarchy is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.edEmail = Utils.findRequiredViewAsType(source, R.id.ed_phone, "field 'edEmail'", EditText.class);
    target.edNewPsw = Utils.findRequiredViewAsType(source, R.id.ed_new_psw, "field 'edNewPsw'", EditText.class);
    target.edCheckPsw = Utils.findRequiredViewAsType(source, R.id.ed_check_psw, "field 'edCheckPsw'", EditText.class);
    target.tvPswError = Utils.findRequiredViewAsType(source, R.id.tv_psw_error, "field 'tvPswError'", TextView.class);
    target.edName = Utils.findRequiredViewAsType(source, R.id.ed_name, "field 'edName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tv_register, "method 'onClick'");
    // The click view is kept in a field only so that unbind can detach its listener and then drop
    // the reference.
    view2131230820 = view;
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
    RegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first marks the binding as cleared before the activity's fields are reset, so
    // a repeated unbind throws instead of running again.
    this.target = null;

    target.tvTitle = null;
    target.edEmail = null;
    target.edNewPsw = null;
    target.edCheckPsw = null;
    target.tvPswError = null;
    target.edName = null;

    // Removing the listener releases the anonymous listener, which captures the activity.
    view2131230820.setOnClickListener(null);
    view2131230820 = null;
  }
}
