/*
 * Draws a bar chart with one float per bar, scaled so the largest value fills the height above a
 * baseline, with sparse labels under the bars and a highlight for the selected bar and the current
 * bar. refresh stores the values, mode and month, finds the maximum and the current-bar index, and
 * recomputes the bar geometry. calculateBarWidth, onDraw and the touch listener all read that
 * array, so refresh supplies the data before layout, drawing or touch. Touch and setSelectIndex
 * both write selectIndex, which onDraw colours and OnBarListener reports.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selrerix.helper.DensityUtil;
import com.selrerix.helper.view.CTText;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class HistoryDataView extends View{

    /**
     * OnBarSelect gets the bar index and its value; OnBarUnSelected fires when the finger lifts or
     * an out-of-range index is set.
     */
    public interface OnBarListener{
        void OnBarSelect(int index,float value);
        void OnBarUnSelected();
    }

    public void setOnBarListener(OnBarListener listener){
        mOnBarListener = listener;
    }
    OnBarListener mOnBarListener;

    private Context mCxt;

    CTText ctText;

    float[] values;

    int filterType = 1;

    private String[] mMonthNames;

    /**
     * 1-based month from refresh; onDraw subtracts one to index the month-name array.
     */
    private int currentMonth;

    int barColor = Color.parseColor("#4E4E4E");
    int barSelColor = Color.parseColor("#ECA100");
    int barCurrentColor = Color.parseColor("#7E6736");
    float barWidth = 0;
    float interval = 0;
    float bottomLineY = 0;

    /**
     * Replaced by the largest value in refresh; bar heights are fractions of it.
     */
    float maxValue = 500;
    int textMargin = 0;

    Paint mPaint = new Paint();
    Paint mPaintLine = new Paint();

    /**
     * -1 means nothing is selected; in onDraw a selection outranks currentOne.
     */
    private int selectIndex = -1;
    /**
     * Bar for today's month or day, or -1 when the shown period isn't the current one.
     */
    private int currentOne = -1;

    public HistoryDataView(Context context) {
        super(context);
        init(context);
    }

    public HistoryDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HistoryDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bar width and gap scale with the view width, so they are recomputed on every size
        // change.
        calculateBarWidth();
        ctText.invalidateTextPaintAndMeasurements();
    }

    // filterType 0: twelve monthly bars; filterType 1: one bar per value
    private void calculateBarWidth(){
        switch (filterType){
            case 0:
                // Each of the twelve slots is width/12 wide; at 1080 px the bar takes 64 and the
                // gap 90 - 64 = 26.
                barWidth = getWidth()*64/1080.0f;
                interval = getWidth()/12.0f - barWidth;
                bottomLineY = DensityUtil.getUISize(69f);
                break;
            case 1:
                barWidth = getWidth()*20/1080.0f;
                // The width is split by the value count; for 31 values at 1080 px a slot is about
                // 34.8, leaving about 14.8 after the 20 px bar.
                interval = getWidth()*1.0f/values.length - barWidth;
                bottomLineY = DensityUtil.getUISize(69f);
                break;
        }
    }

    private void init(Context context) {

        mCxt = context;
        // Short month names for the default locale, index 0 being January.
        mMonthNames = new DateFormatSymbols().getShortMonths();

        mPaint.setColor(barColor);
        mPaintLine.setColor(Color.parseColor("#1AFFFFFF"));
        mPaintLine.setStrokeWidth(DensityUtil.getUISize(0.33f));
        mPaintLine.setStyle(Paint.Style.STROKE);

        ctText = new CTText();
        ctText.setColor(Color.parseColor("#40FFFFFF"));
        ctText.setAlign(CTText.Position.CENTERTOP);
        ctText.setTextSize(DensityUtil.getUISize(26));
        if(Locale.getDefault().getLanguage().toLowerCase().startsWith("zh")) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/MIUI-Normal.ttf");
            ctText.setTypeface(typeface);
        }
        textMargin = DensityUtil.getUISize(20);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Lifting the finger clears the selection; down and move pick the bar under the
                // finger.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    if(mOnBarListener != null)
                        mOnBarListener.OnBarUnSelected();
                    selectIndex = -1;
                }else{
                    // Slot width is bar plus gap, so x = 200 with 90 px slots gives index 2; bars
                    // start half a gap in, so a slot covers its bar and the half gaps beside it.
                    int index = (int)(motionEvent.getX()/(barWidth + interval));
                    // The listener fires only when the finger enters a different slot that holds a
                    // value.
                    if(index != selectIndex){
                        selectIndex = index;
                        if(selectIndex >= 0 && selectIndex < values.length && mOnBarListener != null) {
                            mOnBarListener.OnBarSelect(selectIndex,values[index]);
                        }
                    }
                }
                postInvalidate();
                // Returning true keeps move and up events coming.
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the baseline, so bars extend upward with negative y and labels sit
        // below with positive y.
        canvas.translate(0,getHeight() - bottomLineY);
        float startX = interval/2;
        for (int i = 0;i < values.length;i++){
            if(selectIndex == i){
                mPaint.setColor(barSelColor);
            }else if(currentOne == i){
                mPaint.setColor(barCurrentColor);
            }else{
                mPaint.setColor(barColor);
            }
            // Leaves 50 px of headroom; with the baseline 400 px down, maxHeight is 350 and a
            // value of 250 against a maximum of 500 reaches y = -175.
            int maxHeight = (int) (getHeight() - bottomLineY) - 50;
            float value = -(values[i]/maxValue)*maxHeight;
            canvas.drawRect(startX,value,startX + barWidth,0,mPaint);
            Log.w("DRAW",values[i]+":"+maxValue+","+value+":"+maxHeight);
            // Day mode labels bar index 1, every fifth bar and the last, but never the
            // next-to-last: with 31 values the labels are 2, 5, 10, 15, 20, 25 and 31, so 30 is
            // dropped beside 31.
            if(filterType == 1 &&
                    (i == values.length - 2 || (i != 1 && (i+1) % 5 != 0 && i != values.length - 1))){
                //不绘制
            }else {
                String text = (i + 1) + "";
                if (filterType == 0) {
                    text = mMonthNames[i];
                } else if (filterType == 1 && i == 1) {
                    // Index 1 gets the month name followed by "/2".
                    text = mMonthNames[currentMonth - 1] + "/" + text;
                }
                ctText.setText(text);
                ctText.setPoint((int) (startX + barWidth / 2), textMargin);
                ctText.onDraw(canvas);
            }

            startX+=barWidth + interval;
        }
        // The baseline is drawn last, over the bar bottoms.
        canvas.drawLine(0,0,getWidth(),0,mPaintLine);
    }

    public void refresh(int year,int month,int type,float[] list){
        this.values = list;
        this.filterType = type;
        this.currentMonth = month;
        // Starting from 0 means negative values never become the maximum.
        maxValue = 0f;
        for (float one:list) {
            if(one > maxValue)
                maxValue = one;
        }
        calculateBarWidth();

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so in month mode it is the bar index directly; day mode
        // compares it to month - 1 and marks today as DAY_OF_MONTH - 1.
        if(year == calendar.get(Calendar.YEAR)){
            if(type == 0){
                currentOne = calendar.get(Calendar.MONTH);
            }else{
                if(month == calendar.get(Calendar.MONTH) + 1){
                    currentOne = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                }else{
                    currentOne = -1;
                }
            }
        }else{
            currentOne = -1;
        }

        invalidate();
    }

    /**
     * Selects a bar from code; an index outside the data, such as -1, clears the highlight and
     * reports OnBarUnSelected.
     */
    public void setSelectIndex(int index){
        selectIndex = index;
        postInvalidate();
        if(selectIndex < values.length && selectIndex >= 0){
            if(mOnBarListener != null)
                mOnBarListener.OnBarSelect(selectIndex,values[selectIndex]);
        }else{
            if(mOnBarListener != null)
                mOnBarListener.OnBarUnSelected();
        }
    }
}
