/*
 * Fills a ServiceStationActivity's map view and four text views from the source view. It routes
 * clicks on the current-city text to clickCurrentCity and clicks on the telephone row to clickTel.
 * Both click views are kept, so unbind can remove their listeners after nulling the activity's
 * five fields. A second unbind throws because target is already null.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.amap.api.maps.MapView;
import com.renrevex.app.R;

public class ServiceStationActivity_ViewBinding implements Unbinder {
  private ServiceStationActivity target;

  private View view2131230870;

  private View view2131230874;

  @UiThread
  public ServiceStationActivity_ViewBinding(ServiceStationActivity target) {
    // The window's decor view is the lookup root, so every id in the activity's layout is found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ServiceStationActivity_ViewBinding(final ServiceStationActivity target, View source) {
    this.target = target;

    View view;
    target.mapView = Utils.findRequiredViewAsType(source, R.id.mapView, "field 'mapView'", MapView.class);
    target.txtName = Utils.findRequiredViewAsType(source, R.id.txtName, "field 'txtName'", TextView.class);
    target.txtAddress = Utils.findRequiredViewAsType(source, R.id.txtAddress, "field 'txtAddress'", TextView.class);
    target.txtTel = Utils.findRequiredViewAsType(source, R.id.txtTel, "field 'txtTel'", TextView.class);
    // txtCurrentCity is both a field and a click target, so the view is found once without a type,
    // cast to TextView for the field and reused for the listener.
    view = Utils.findRequiredView(source, R.id.txtCurrentCity, "field 'txtCurrentCity' and method 'clickCurrentCity'");
    target.txtCurrentCity = Utils.castView(view, R.id.txtCurrentCity, "field 'txtCurrentCity'", TextView.class);
    view2131230870 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCurrentCity();
      }
    });
    // llTel is only a click target, and no field of the activity receives it.
    view = Utils.findRequiredView(source, R.id.llTel, "method 'clickTel'");
    view2131230874 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickTel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ServiceStationActivity target = this.target;
    // Guards against clearing twice; the first unbind nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.txtName = null;
    target.txtAddress = null;
    target.txtTel = null;
    target.txtCurrentCity = null;

    // Detaching both listeners releases the anonymous listeners that capture the activity.
    view2131230870.setOnClickListener(null);
    view2131230870 = null;
    view2131230874.setOnClickListener(null);
    view2131230874 = null;
  }
}
