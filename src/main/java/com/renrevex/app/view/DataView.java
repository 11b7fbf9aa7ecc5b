/*
 * Two-line text view that shows a number followed by a unit, built as one spannable and passed to
 * setSdata. The number's colour follows day or night mode. The last value and format are kept, so
 * a mode change, noticed when the window regains focus, can rebuild the text.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.selrerix.helper.DensityUtil;
import com.selrerix.helper.view.SpannableText;
import com.selrerix.helper.view.TwoLineTextLayout;
import com.renrevex.app.utils.NightModeUtil;

public class DataView extends TwoLineTextLayout {
    float distance;
    String format = "%.1f";
    int[] dataColor = new int[]{Color.parseColor("#CDCDCD"), Color.parseColor("#585960")};
    String unit = " km";
    /**
     * Loaded only by the two-argument constructor; the other constructors leave it null.
     */
    Typeface unitFont;
    boolean isDayMode;

    public DataView(Context context) {
        super(context);
    }

    public DataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        unitFont = Typeface.createFromAsset(context.getAssets(), "font/DINCondensedBold.ttf");
    }

    public DataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        super.init();
        // Records the current mode, which picks the colour of the first value shown.
        isDayMode = NightModeUtil.isDayMode();
    }

    void setDaymode(boolean daymode) {
        this.isDayMode = daymode;
        // Rebuilds the text with the stored value and format, so only the colour changes.
        setData(distance, format);
    }


    public void setUnit(String u) {
        // Takes effect on the next setData; the text already shown is not rebuilt.
        unit = u;
    }


    public void setData(float distance) {
        // Values above 10 drop the decimal: 12.34 shows "12", 9.87 shows "9.9", and exactly 10
        // shows "10.0".
        if (distance > 10)
            setData(distance, "%.0f");
        else
            setData(distance, "%.1f");
    }


    public void setData(float distance, String format) {
        this.distance = distance;
        this.format = format;
        // The unit is always drawn in translucent white at 16dp, whatever the day or night mode.
        SpannableText unitSpText = new SpannableText(unit).setColor(Color.parseColor("#4CFFFFFF"))
                .setTypeFace(unitFont)
                .setTextSize(DensityUtil.dip2px(16f));
        // Day mode picks the darker grey, dataColor[1]; night mode picks the lighter grey,
        // dataColor[0].
        SpannableText distanceSpText = new SpannableText(String.format(format, distance )).
                setColor(isDayMode ? dataColor[1] : dataColor[0]).
                setTextSize(DensityUtil.dip2px(24.5f));

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(distanceSpText).append(unitSpText);
        setSdata(builder);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // The mode is compared only when the window regains focus, so a mode changed elsewhere
            // shows once the user returns to this window.
            if (NightModeUtil.isDayMode() != isDayMode) {
                setDaymode(NightModeUtil.isDayMode());
            }
        }
    }


}
