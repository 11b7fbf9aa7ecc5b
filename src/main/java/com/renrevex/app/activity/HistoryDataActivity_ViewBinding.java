/*
 * Connects the layout's views and click handlers to `HistoryDataActivity`. The constructor looks
 * each view up by id, stores it in the activity's field and attaches debouncing listeners that
 * call the activity's handlers. It also keeps each clicked view in a field of its own so `unbind`
 * can detach the listener later. `unbind` clears both sets of references and can run only once.
 */
package com.renrevex.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrevex.app.R;
import com.renrevex.app.view.HistoryDataView;

public class HistoryDataActivity_ViewBinding implements Unbinder {
  /**
   * Null after `unbind`; a second unbind checks this field.
   */
  private HistoryDataActivity target;

  /**
   * Each of these six fields keeps a view that got a listener, so `unbind` can remove it again.
   */
  private View view2131231058;

  private View view2131231059;

  private View view2131230971;

  private View view2131230848;

  private View view2131230846;

  private View view2131230842;

  @UiThread
  public HistoryDataActivity_ViewBinding(HistoryDataActivity target) {
    // Uses the window's decor view as the root, so every id is searched in the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HistoryDataActivity_ViewBinding(final HistoryDataActivity target, View source) {
    this.target = target;

    View view;
    target.mTvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'mTvSubTitle'", TextView.class);
    // `findRequiredView` fails if the id is absent from the layout; this view is fetched untyped
    // first because it serves both as a field and as a click source.
    view = Utils.findRequiredView(source, R.id.iv_right, "field 'mIvRight' and method 'leftOrRight'");
    target.mIvRight = Utils.castView(view, R.id.iv_right, "field 'mIvRight'", ImageView.class);
    view2131230848 = view;
    // The debouncing listener drops a click that comes right after another one, so quick double
    // taps do not step the calendar twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leftOrRight(p0);
      }
    });
    target.mTxtTitleDistance = Utils.findRequiredViewAsType(source, R.id.tv_title_distance, "field 'mTxtTitleDistance'", TextView.class);
    target.mTxtTitleCalorie = Utils.findRequiredViewAsType(source, R.id.tv_title_calorie, "field 'mTxtTitleCalorie'", TextView.class);
    target.mTxtTitleTimeLength = Utils.findRequiredViewAsType(source, R.id.tv_title_time, "field 'mTxtTitleTimeLength'", TextView.class);
    target.mTxtSportTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'mTxtSportTime'", TextView.class);
    target.mTxtDistance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'mTxtDistance'", TextView.class);
    target.mTxtCalorie = Utils.findRequiredViewAsType(source, R.id.tv_calorie, "field 'mTxtCalorie'", TextView.class);
    target.mTvBarResult = Utils.findRequiredViewAsType(source, R.id.tv_bar_result, "field 'mTvBarResult'", TextView.class);
    target.historyDataView = Utils.findRequiredViewAsType(source, R.id.historyDataView, "field 'historyDataView'", HistoryDataView.class);
    target.mRlContent = Utils.findRequiredViewAsType(source, R.id.rl_content, "field 'mRlContent'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_blur, "field 'mIvBlur' and method 'clickCloseFilter'");
    target.mIvBlur = Utils.castView(view, R.id.iv_blur, "field 'mIvBlur'", ImageView.class);
    view2131230842 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCloseFilter();
      }
    });
    // Both filter rows route to the same `onClick`, which tells them apart by the tag set in
    // `updateType`.
    view = Utils.findRequiredView(source, R.id.tv_title_second, "field 'mTvTitleSecond' and method 'onClick'");
    target.mTvTitleSecond = Utils.castView(view, R.id.tv_title_second, "field 'mTvTitleSecond'", TextView.class);
    view2131231059 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mRlChooseFilter = Utils.findRequiredViewAsType(source, R.id.rl_choose_filter, "field 'mRlChooseFilter'", LinearLayout.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.imgArrow = Utils.findRequiredViewAsType(source, R.id.imgSelectArrow, "field 'imgArrow'", ImageView.class);
    // The select button has no field; only its listener is wired, and it toggles the filter panel.
    view = Utils.findRequiredView(source, R.id.selectButton, "method 'openFilter'");
    view2131230971 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openFilter();
      }
    });
    // The panel's first row also has no field; the activity finds it again by id in `updateType`.
    view = Utils.findRequiredView(source, R.id.tv_title_first, "method 'onClick'");
    view2131231058 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_left, "method 'leftOrRight'");
    view2131230846 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leftOrRight(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryDataActivity target = this.target;
    // Binding can be cleared only once; a second call throws here instead of failing on the null
    // fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvSubTitle = null;
    target.mIvRight = null;
    target.mTxtTitleDistance = null;
    target.mTxtTitleCalorie = null;
    target.mTxtTitleTimeLength = null;
    target.mTxtSportTime = null;
    target.mTxtDistance = null;
    target.mTxtCalorie = null;
    target.mTvBarResult = null;
    target.historyDataView = null;
    target.mRlContent = null;
    target.mIvBlur = null;
    target.mTvTitleSecond = null;
    target.mRlChooseFilter = null;
    target.mTvTitle = null;
    target.imgArrow = null;

    // Removing the listeners stops the views from still reaching the activity through their click
    // handlers.
    view2131230848.setOnClickListener(null);
    view2131230848 = null;
    view2131230842.setOnClickListener(null);
    view2131230842 = null;
    view2131231059.setOnClickListener(null);
    view2131231059 = null;
    view2131230971.setOnClickListener(null);
    view2131230971 = null;
    view2131231058.setOnClickListener(null);
    view2131231058 = null;
    view2131230846.setOnClickListener(null);
    view2131230846 = null;
  }
}
