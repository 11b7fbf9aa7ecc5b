/*
 * Styles the whole text through chained calls, each adding a span over the full length.
 * TypefaceSpan applies a Typeface object to both drawing and measuring.
 */
package com.selrerix.helper.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;

/**
 * 整段带样式的文字,可链式设置颜色、字体、字号,再交给TextView或SpannableStringBuilder
 */
public class SpannableText extends SpannableString {

	public SpannableText(CharSequence source) {
		// A null source becomes an empty string, which then takes no spans.
		super(source == null ? "" : source);
	}

	public SpannableText setColor(int color) {
		spanAll(new ForegroundColorSpan(color));
		return this;
	}

	/**
	 * @param typeface 为null时不改变字体
	 */
	public SpannableText setTypeFace(Typeface typeface) {
		if (typeface != null) {
			spanAll(new TypefaceSpan(typeface));
		}
		return this;
	}

	/**
	 * @param size 字号,单位px
	 */
	public SpannableText setTextSize(int size) {
		spanAll(new AbsoluteSizeSpan(size));
		return this;
	}

	private void spanAll(Object span) {
		// Android rejects a zero-length span with EXCLUSIVE_EXCLUSIVE flags, so empty text is left
		// unstyled.
		if (length() > 0) {
			setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * 用Typeface对象(而不是字体族名称)设置字体的span
	 */
	private static class TypefaceSpan extends MetricAffectingSpan {
		private final Typeface typeface;

		TypefaceSpan(Typeface typeface) {
			this.typeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			apply(tp);
		}

		@Override
		public void updateMeasureState(TextPaint tp) {
			// Measuring with the same typeface keeps layout widths matching what is drawn.
			apply(tp);
		}

		private void apply(Paint paint) {
			paint.setTypeface(typeface);
		}
	}
}
