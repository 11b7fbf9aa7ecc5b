/*
 * Draws the live reading of the dial: large integer digits, one decimal digit and a unit label at
 * the center, plus a 270° value arc from 225° and a needle. setData turns a number into the
 * display strings and an angle. setAnimatedFraction recolors and resizes everything for the
 * animated gear and shrinks, then restores, the text. onDraw paints text, arc and needle from that
 * shared state, and because the needle and the arc use the same angle they end at the same point.
 */
package com.renrevex.app.view.sportdialplate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.selrerix.helper.view.CTArc;
import com.selrerix.helper.view.CTText;
import com.renrevex.app.config.Constants;

public class DialDataView extends Plate {
    CTText mDataText, mdecimalText, mDataUnitText;
    CTArc mDataArc;
    /**
     * Unit string copied into the label on each setAnimatedFraction call.
     */
    String unit = "km/h";
    Paint DataLine;
    String DataInt = "00";
    String DataFloat = ".0";
    float DataAngle = 0;// 数据的角度
    /**
     * Outer end of the needle, interpolated per gear; the inner end is fixed at 270 units.
     */
    float DatalineLength;
    /**
     * Text scale, applied in onDraw only while the animated gear is below 1.
     */
    float textScale = 1;
    float animatedGear;
    float mData; // 显示数据
    // 底部弧线宽度
    float[] DataArcStrokes = { 128, 89, 50,97,97 };
    // 底部弧半径
    float[] DataArcRadiuses = { 400, 420,415.75f, 428, 428 };
    // 指针长度
    float[] lineLenghts = { 464, 464, 440.75f, 476.5f, 476.5f };
    /**
     * Index 0 is night and index 1 is day.
     */
    int[] unitColor = { Color.parseColor("#A1A1A1"), Color.parseColor("#80000000")};
    public DialDataView(Context context) {
        // The typeface is loaded from the app assets for each new view, and all three texts share
        // it.
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "font/DINPro-CondBoldIta.otf");
        mDataText = new CTText();
        mDataText.setTextSize(getUISize(300));
        mDataText.setAlign(CTText.Position.CENTER);
        mDataText.setText("52");
        mDataText.setTypeface(mTypeface);

        mdecimalText = new CTText();// 小数部分
        mdecimalText.setTextSize(getUISize(228));
        mdecimalText.setAlign(CTText.Position.LEFTBOTTOM);
        mdecimalText.setText(".3");
        mdecimalText.setTypeface(mTypeface);

        mDataUnitText = new CTText();// 单位
        mDataUnitText.setTextSize(getUISize(58));
        mDataUnitText.setAlign(CTText.Position.LEFTBOTTOM);
        mDataUnitText.setText("rpm");
        mDataUnitText.setTypeface(mTypeface);


        mDataArc = new CTArc();
        mDataArc.setStartAngle(225);
        mDataArc.circlePaint.setStyle(Paint.Style.STROKE);

        DataLine = new Paint();
        DataLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        DataLine.setStyle(Paint.Style.STROKE);
        DataLine.setStrokeWidth(getUISize(5));
        // Sets the strings to "00" and ".0" and the angle to 0 before the first draw.
        setData(0);
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setData(float data) {
        mData = data;
        // Pads one-digit values, so 5.7 gives "05" and ".7". The text comes from the raw value
        // before clamping, so readings above Constants.maxSpeed still print in full while the
        // angle stops at the maximum. Only the upper bound is clamped.
        if (data < 10) {
            DataInt = "0" + (int) data;
        } else {
            DataInt = "" + (int) data;
        }
        DataFloat = "." + (int) ((data - (int) data) * 10);
        if (data > Constants.maxSpeed) {
            data = Constants.maxSpeed;
            mData = Constants.maxSpeed;
        }
        // 0..max maps to 0..270°; half of the maximum gives 135°.
        DataAngle = (data / Constants.maxSpeed) * 270;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // The scale is applied inside the translated frame, so the text shrinks around the center.
        if(animatedGear<1) {
            canvas.scale(textScale,textScale);
        }
        mDataText.setText(DataInt);
        mDataText.onDraw(canvas);
        mDataUnitText.onDraw(canvas);
        mdecimalText.setText(DataFloat);
        mdecimalText.onDraw(canvas);
        canvas.restore();
        // 画底部数据弧
        if (DataAngle > 0) {
            mDataArc.setSweepAngle(DataAngle);
            mDataArc.onDraw(canvas);
        }
        canvas.save();
        // 画指针
        canvas.translate(centerX, centerY);
        // The needle is drawn straight up (270°) and rotated by angle-45. A value of 0 puts it at
        // 225°, the start of the arc, and 270 puts it at 135°, the end of the arc.
        canvas.rotate(DataAngle - 45);
        canvas.drawLine(0, 0 - getUISize(270), 0, 0 - DatalineLength,
                DataLine);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mDataText.setPoint(0, getUISize(-25));
        mDataText.onSizeChanged(w, h, oldw, oldh);
        mdecimalText.setPoint(0 + getUISize(110), getUISize(93));
        mdecimalText.onSizeChanged(w, h, oldw, oldh);

        mDataUnitText.setPoint(0 + getUISize(125), 0 + getUISize(93));
        mDataUnitText.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setAnimatedFraction(float gear) {
        // 切换挡位动画
        this.animatedGear = gear; //  将挡位保存给draw()函数比较
        int seq = (int) gear; // 拆分整数部分，占多少挡位
        float fraction = gear - seq; // 拆分小数部分， 0-1之间的动画运行比
        // Overwritten further down by the interpolated radius.
        mDataArc.setRectF(centerX, centerY, getUISize(400));

        // Example, gear 2.5: length 440.75 + (476.5-440.75)*0.5 = 458.625 before getUISize.
        float minLineLength = lineLenghts[seq];
        float diffLineLength = lineLenghts[seq + 1]
                - lineLenghts[seq];
        DatalineLength = getUISize(minLineLength + diffLineLength
                * fraction);

        int color = getColor(gear);
        mDataArc.circlePaint.setColor(color);
        DataLine.setColor(color);
        mDataText.setColor(color);
        mdecimalText.setColor(color);

        // 前半段字体缩小，后半段放大回原大小
        if(fraction<0.5) {
            textScale = 1-1.4f*fraction;
        } else {
            textScale = 1.4f*fraction-0.4f;
        }

        float minArcRadius = DataArcRadiuses[seq];
        float diffArcRadius = DataArcRadiuses[seq + 1]
                - DataArcRadiuses[seq];
        // 弧半径
        int arcRadius = getUISize(minArcRadius + diffArcRadius
                * fraction);
        float minArcStroke = DataArcStrokes[seq];// 取初始位置的弧线宽度
        float diffArcStroke = DataArcStrokes[seq + 1]
                - DataArcStrokes[seq];
        // 弧线宽度
        int arcStroke = getUISize(minArcStroke + diffArcStroke
                * fraction);

        mDataArc.setRectF(centerX, centerY, arcRadius);
        mDataArc.circlePaint.setStrokeWidth(arcStroke);

        // 大数字的位置
        mDataText.setPoint(getUISize(-80), getUISize(-25));
        mdecimalText.setPoint(getUISize(30), getUISize(93));
        // 单位
        mDataUnitText.setColor(daymode ? unitColor[1] : Color.parseColor("#80CACACA"));
        mDataUnitText.setText(unit);
        mDataUnitText.setTextSize(getUISize(44));

        mDataUnitText.setPoint(0 + getUISize(110), 0 + getUISize(-90));
    }
    // 仪表盘颜色渐变
    private int getColor(float gear) {
        int blue = 0;
        int green = 0;
        int red = 0;
        if (gear <= 1) {
            blue = 0;
            green = (int) (gear * 51 + 104);
            red = 255;
        } else if (gear <= 2) {
            blue = (int) (123 * (gear - 1));
            green = (int) (42 * (gear - 1)) + 156;
            red = 255 - (int) (252 * (gear - 1));
        } else if (gear <= 3) {
            blue = 123 + (int) (113 * (gear - 2));
            green = 198 - (int) (9 * (gear - 2));
            red = 5 - (int) (5 * (gear - 2));
        } else {
            blue = 0;
            green = (int) (gear * 51) + 104;
            red = 255;
        }
        return Color.rgb(red, green, blue);
    }

    @Override
    void setDaymode(boolean daymode) {
        super.setDaymode(daymode);
        // Applies the unit color immediately; the next setAnimatedFraction call sets it again.
        mDataUnitText.setColor(unitColor[daymode?1:0]);
    }
}
