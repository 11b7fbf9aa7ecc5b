/*
 * Builds its two TextViews in code during construction. When inflated from XML, it then reads
 * android:text as the title. Callers fill the second line through setSdata.
 */
package com.selrerix.helper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 上下两行居中的文字:第一行是标题(布局里的android:text,没有则不显示),第二行是数据(setSdata).
 */
public class TwoLineTextLayout extends LinearLayout {
	protected TextView tvTitle;
	protected TextView tvData;

	public TwoLineTextLayout(Context context) {
		super(context);
		// Without attributes there is no title, so the first line stays hidden.
		init();
	}

	public TwoLineTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		readTitle(context, attrs);
	}

	public TwoLineTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
		readTitle(context, attrs);
	}

	/**
	 * 在构造方法里调用,建立两行文字;子类覆盖时须先调用super.init()
	 */
	public void init() {
		// Runs during construction, so a subclass override runs before that subclass's own field
		// initializers.
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		tvTitle = new TextView(getContext());
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvTitle.setTextColor(Color.parseColor("#80FFFFFF"));
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setMaxLines(1);
		// Stays hidden until readTitle finds a non-empty title. GONE also frees its space, so the
		// data line is centred alone.
		tvTitle.setVisibility(GONE);
		addView(tvTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		tvData = new TextView(getContext());
		tvData.setTextColor(Color.WHITE);
		tvData.setGravity(Gravity.CENTER);
		tvData.setMaxLines(1);
		// No text size is set here, so the data line keeps the TextView default unless a caller or
		// a span changes it. Dropping the font padding keeps the two lines close together.
		tvData.setIncludeFontPadding(false);
		addView(tvData, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void readTitle(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence title = a.getText(0);
		// The value is read before recycle, which hands the TypedArray back for reuse.
		a.recycle();
		if (title != null && title.length() > 0) {
			tvTitle.setText(title);
			tvTitle.setVisibility(VISIBLE);
		}
	}

	/**
	 * 设置第二行(数据行)的文字,可带span
	 */
	public void setSdata(CharSequence data) {
		tvData.setText(data);
	}
}
