/*
 * Shows the user's exercise history as a bar chart of distance, calorie and time totals for a
 * year, a month or a day, with a filter panel to switch between those views. `dataFilterType`
 * picks the view, and `calendar` is the period on screen. `updateType` resets `calendar` to now,
 * and the left and right arrows step it by one unit of the current view. `updataHistroyDataView`
 * then loads the bars and period totals from `StageBiz` and passes the totals to
 * `refreshStatData`. Touching a bar replaces the bottom figures with that month's or day's totals,
 * and releasing it reloads the whole period.
 */
package com.renrevex.app.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selrerix.helper.BlurTool;
import com.selrerix.helper.DensityUtil;
import com.selrerix.helper.view.SpannableText;
import com.renrevex.app.R;
import com.renrevex.app.biz.StageBiz;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.utils.UnitUtil;
import com.renrevex.app.view.HistoryDataView;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryDataActivity extends BaseActivity
{
	@BindView(R.id.tv_sub_title)
	TextView mTvSubTitle;
	@BindView(R.id.iv_right)
	ImageView mIvRight;
	@BindView(R.id.tv_title_distance)
	TextView mTxtTitleDistance;
	@BindView(R.id.tv_title_calorie)
	TextView mTxtTitleCalorie;
	@BindView(R.id.tv_title_time)
	TextView mTxtTitleTimeLength;
	@BindView(R.id.tv_time)
	TextView mTxtSportTime;
	@BindView(R.id.tv_distance)
	TextView mTxtDistance;
	@BindView(R.id.tv_calorie)
	TextView mTxtCalorie;
	@BindView(R.id.tv_bar_result)
	TextView mTvBarResult;
	@BindView(R.id.historyDataView)
	HistoryDataView historyDataView;

	@BindView(R.id.rl_content)
	RelativeLayout mRlContent;
	@BindView(R.id.iv_blur)
	ImageView mIvBlur;
	@BindView(R.id.tv_title_second)
	TextView mTvTitleSecond;
	@BindView(R.id.rl_choose_filter)
	LinearLayout mRlChooseFilter;
	@BindView(R.id.tv_title)
	TextView mTvTitle;
	@BindView(R.id.imgSelectArrow)
	ImageView imgArrow;

	/**
	 * Short month names for the default locale, indexed 0 to 11; they label year-view bars and
	 * build the subtitle.
	 */
	private String[] mMonthNames;

	private Typeface numberTypeface;

	/**
	 * Controls which `StageBiz` query runs, how the calendars step and how a selected bar index is
	 * read. Any value other than 0 or 1 is handled as the day view.
	 */
	int dataFilterType=0;//0-按年视图，1-按月视图，2-按日视图
	/**
	 * The title and the panel's second row, in that order; `updateType` assigns them consecutive
	 * view types.
	 */
	List<TextView> TvTypes = new ArrayList<>();
	/**
	 * The period on screen; only its year, month and day are read.
	 */
	Calendar calendar;
	/**
	 * When `calendar` was reset; the right arrow is hidden while `calendar_right` lies after it.
	 */
	Calendar calendarToday;
	/**
	 * Both kept one unit of the current view before and after `calendar`, so an arrow press just
	 * copies one of them into `calendar`.
	 */
	Calendar calendar_left;
	Calendar calendar_right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The content view must be set and bound before `afterCreated` touches any bound field.
		this.setContentView(R.layout.activity_histroy_data);
		ButterKnife.bind(this);
		afterCreated();
	}

	protected void afterCreated()
	{
		mMonthNames = new DateFormatSymbols().getShortMonths();
		TvTypes.add(mTvTitle);
		TvTypes.add(mTvTitleSecond);
		// This must run before updataHistroyDataView, because it creates calendar; without it
		// updataHistroyDataView would hit a null.
		updateType(1);//初始按月查询
		Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "font/DINCond-Medium.otf");
		mTxtCalorie.setTypeface(typeFace);
		mTxtDistance.setTypeface(typeFace);
		this.numberTypeface = typeFace;

		// Starts the filter panel hidden 93dp above its place; `openFilter()` reads this nonzero
		// offset as "closed".
		mRlChooseFilter.setTranslationY(-DensityUtil.dip2px(93));
		mRlChooseFilter.setAlpha(0);
		mIvBlur.setVisibility(View.GONE);

		// The listener must be attached before the first refresh so bar touches are handled from
		// the start.
		historyDataView.setOnBarListener(mOnBarListener);
		updataHistroyDataView();
	}

	HistoryDataView.OnBarListener mOnBarListener = new HistoryDataView.OnBarListener()
	{
		@Override
		public void OnBarSelect(int index, float value)
		{
			// Posted to the UI thread because the chart may call back from elsewhere and this code
			// changes views.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					// 0 means no single day is chosen; the month's totals are then queried below.
					int day = 0;

					switch (dataFilterType)
					{
						//按年选择，index:0-11对应月份
						case 0:
							// In year view the index is the month, so index 2 shows the third
							// short month name and queries month 3.
							mTvBarResult.setText(mMonthNames[index]);
							month = index + 1;
							break;
						//按月选择，index+1为所选日期
						case 1:
							// In month view the index is the day minus one, so index 14 queries
							// day 15 of the shown month.
							mTvBarResult.setText((index + 1) + getString(R.string.history_data_day));
							day = index + 1;
							break;
						//按日选择
						default:
							mTvBarResult.setText("");
							break;
					}
					
					Calendar today = Calendar.getInstance();
					int yearToday = today.get(Calendar.YEAR);
					int monthToday = today.get(Calendar.MONTH) + 1;
					int dayToday = today.get(Calendar.DATE);
					
					// A bar after today, such as day 15 of the current month when today is the
					// 10th, has no data. The label is hidden and the whole period is reloaded
					// instead.
					if (year > yearToday
							|| (yearToday == year && month > monthToday)
							|| (yearToday == year && monthToday == month && day > dayToday))
					{
						mTvBarResult.setVisibility(View.INVISIBLE);
						updataHistroyDataView();
						return;
					}
					
					// A positive day means a month-view bar and queries that day; otherwise the
					// month's totals are queried.
					DbStage dbStage = day>0?StageBiz.staticStageValuesByDay(year,month,day)
							:StageBiz.staticStageValuesByMonth(year,month);
					
					mTvBarResult.setVisibility(View.VISIBLE);
					//一.刷新历史底部数据
					refreshStatData(true,dbStage);
				}
			});
		}

		@Override
		public void OnBarUnSelected()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					//一.不显示统计View
					mTvBarResult.setVisibility(View.INVISIBLE);
					//更新数据
					updataHistroyDataView();
				}
			});
		}
	};
	
	private void updataHistroyDataView()
	{
		// In day view the bars still come from the whole month, and `dbStage` stays null, so the
		// bottom figures keep their previous values.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		float[] datas = null;
		DbStage dbStage=null;
		switch (dataFilterType)
		{
			case 0:
				datas = StageBiz.getMonthValuesByYear(year);
				mTvSubTitle.setText(year + getString(R.string.history_data_year));
				dbStage = StageBiz.staticStageValuesByYear(year);
				break;
			case 1:
				datas = StageBiz.getDayValuesByMonth(year, month);
				// `month` is 1-based, hence the `month - 1` index into the 0-based name array.
				mTvSubTitle.setText(year + getString(R.string.history_data_year) + mMonthNames[month - 1]);
				dbStage = StageBiz.staticStageValuesByMonth(year,month);
				break;
			default:
				datas = StageBiz.getDayValuesByMonth(year, month);
				mTvSubTitle.setText(year + getString(R.string.history_data_year) + mMonthNames[month - 1] + getString(R.string.history_data_month) + day + getString(R.string.history_data_day));
				break;
		}
		// The chart gets the view type, so it can lay out 12 month bars or the month's days.
		historyDataView.refresh(year,month,dataFilterType,datas);
		//一.刷新底部数据
		refreshStatData(false,dbStage);
	}

	private void refreshStatData(boolean isBarSelect,DbStage dbStage)
	{
		// A null stage leaves every bottom label unchanged.
		if(dbStage!=null)
		{
			String subTitle="";
			// A bar's figures get a prefix: "this month" in year view and "this day" in any other
			// view. The selected state lets the layout restyle the numbers.
			if(isBarSelect)
				subTitle=dataFilterType==0?getString(R.string.history_data_thismonth):getString(R.string.history_data_thisday);
			mTxtTitleCalorie.setText(subTitle+getString(R.string.history_data_calorie));
			mTxtTitleDistance.setText(subTitle+getString(R.string.history_data_distance));
			mTxtTitleTimeLength.setText(subTitle+getString(R.string.history_data_timelength));
			mTxtDistance.setSelected(isBarSelect);
			mTxtCalorie.setSelected(isBarSelect);
			mTxtSportTime.setSelected(isBarSelect);
			
			String unitString = isMile()?"mi":"km";
			float totalDistance = 0f;
			if(isMile()){//公里变成英里
				totalDistance = UnitUtil.km_mile(dbStage.getDistance());
			}else {
				totalDistance = dbStage.getDistance();
			}
			String disStr = "%.1f %s";
			// Precision grows as the distance shrinks, and each value is rounded down. For
			// example, 0.0456 is below 0.1, floors to 0.04 and shows "0.04 km"; 12.37 shows
			// "12.3"; 0.005 shows "0.005"; and 0 shows "0".
			if(totalDistance == 0){
				disStr = "%.0f %s" ;
			}else if (totalDistance<0.01){
				// Converting through `Float.toString` makes the floor act on the printed decimal
				// digits, not on the float's binary expansion.
				totalDistance = new BigDecimal(Float.toString(totalDistance)).setScale(3, BigDecimal.ROUND_FLOOR).floatValue();
				disStr = "%.3f %s" ;
			}else if(totalDistance<0.1){
				totalDistance = new BigDecimal(Float.toString(totalDistance)).setScale(2, BigDecimal.ROUND_FLOOR).floatValue();
				disStr = "%.2f %s" ;
			}else {
				totalDistance = new BigDecimal(Float.toString(totalDistance)).setScale(1,BigDecimal.ROUND_FLOOR).floatValue();
				disStr = "%.1f %s" ;
			}
			mTxtDistance.setText(String.format(disStr, totalDistance,unitString));

			// The stored length is split into whole hours and the minutes left over (`/60 % 60`).
			// Each is printed with no decimals, and the numbers use the DIN face.
			float totalHourTime = dbStage.getTime_length() / 3600;
			float totalMinuteTime = dbStage.getTime_length() / 60 % 60;
			SpannableText st = new SpannableText(totalHourTime + "");
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(new SpannableText(String.format("%.0f", totalHourTime)).setTypeFace(numberTypeface).setTextSize(DensityUtil.dip2px(isBarSelect ? 19 : 19))).append(new SpannableText(" " + getString(R.string.history_data_hour) + " ").setTextSize(DensityUtil.dip2px(isBarSelect ? 10 : 10))).append(new SpannableText(String.format("%.0f", totalMinuteTime)).setTypeFace(numberTypeface).setTextSize(DensityUtil.dip2px(isBarSelect ? 19 : 19))).append(new SpannableText(" " + getString(R.string.history_data_minute)).setTextSize(DensityUtil.dip2px(isBarSelect ? 9 : 9)));
			mTxtSportTime.setText(sb);

			mTxtCalorie.setText(dbStage.getCalorie()+" kcal");
		}
	}

	@OnClick(R.id.selectButton)
	void openFilter()
	{
		// A nonzero offset means the panel is hidden, so a tap opens it; at offset 0 the same tap
		// closes it.
		openFilter(mRlChooseFilter.getTranslationY() != 0);
	}

	@OnClick(R.id.iv_blur)
	void clickCloseFilter()
	{
		openFilter(false);
	}

	@OnClick({R.id.tv_title_first, R.id.tv_title_second})
	public void onClick(View view)
	{
		// The tag is always set by updateType, on both rows of the panel. Without it the cast
		// would fail on null.
		int type = (int) view.getTag(R.id.tag0);
		// The panel is closed before the switch so the next blur captures the new content.
		openFilter(false);//关闭视图
		updateType(type);//切换视图类型
		updataHistroyDataView();//更新视图数据
	}

	/**
	 * 打开或关闭筛选视图层
	 * @param isOpen 是否打开筛选项
	 */
	private void openFilter(boolean isOpen)
	{
		if (!isOpen)
		{
			mIvBlur.setVisibility(View.GONE);
			mRlChooseFilter.animate().alpha(0).translationY(-DensityUtil.dip2px(93)).start();
			imgArrow.animate().rotation(0).start();
		}
		else
		{
			// The content is blurred into `mIvBlur` before it is shown; tapping the blur closes
			// the panel.
			BlurTool.blurBg(this, mRlContent, mIvBlur, 2, 25);
			mIvBlur.setVisibility(View.VISIBLE);
			mRlChooseFilter.animate().alpha(1).translationY(0).start();
			imgArrow.animate().rotation(-180).start();
		}
	}

	/**
	  * 手动切换按日/月/年
	  * @param type:0-按年视图，1-按月视图，2-按日视图
	 */
    private void updateType(int type) {

       // Types are assigned in a cycle that wraps past the last row. For type 1, the title gets
       // tag 1 ("month view") and the second row wraps to tag 0 ("year view"). For type 0, they
       // get tags 0 and 1.
       dataFilterType=type;
       String[] names = {getString(R.string.history_data_yearview),getString(R.string.history_data_monthview),""};

	   for(TextView v:TvTypes){
	     if(type>TvTypes.size()-1)type=0;
	     v.setTag(R.id.tag0,type);
	     v.setText(names[type]);
	     type++;
	   }
	   // The panel's first row repeats the title: the current type, under the same tag.
	   TextView first = (TextView) findViewById(R.id.tv_title_first);
	   first.setTag(R.id.tag0, mTvTitle.getTag(R.id.tag0));
	   first.setText(mTvTitle.getText());
  	   // Every switch resets the period to now, then places the left and right calendars one unit
  	   // before and after it.
  	   calendar = Calendar.getInstance();
  	   calendarToday = Calendar.getInstance();
  	   calendar_left = Calendar.getInstance();
  	   calendar_right = Calendar.getInstance();
  	   updateCalendar(calendar_left,-1);/**模拟点击左键**/
  	   updateCalendar(calendar_right,1);/**模拟点击右键**/
	   // The period is now the current one, so there is nothing later to step to.
	   mIvRight.setVisibility(View.INVISIBLE);/**右键不可用且不显示**/
	 }
    
    /**
     * 左右键日历控制
     * @param v:左右按键实例
    */
    @OnClick({R.id.iv_left,R.id.iv_right})
	public void leftOrRight(View v) {
    	int state=0;
     	switch (v.getId()) {
			case R.id.iv_left://左键点击，统计数值减1
				// Copying the neighbour into `calendar` and then shifting both neighbours by the
				// same step keeps them one unit on each side. For example, in month view the left
				// arrow moves the months from (Feb, Mar, Apr) to (Jan, Feb, Mar).
				calendar.setTime(calendar_left.getTime());
				state=-1;
				break;
			case R.id.iv_right://右键点击，统计数值加1
				calendar.setTime(calendar_right.getTime());
				state=1;
				break;
			default:
				break;
		} 

     	// A tap on neither arrow leaves state 0: the calendars stay put, but the view still
     	// refreshes.
     	updateCalendar(state);
	}

    /**
    * 更新日历
    * @param state:左右键点击的状态，-1：表示点击左键，加到的时间要用该时间
    */
    private void updateCalendar(int state) {
    	 updateCalendar(calendar_left,state);
         updateCalendar(calendar_right,state);
        //设置以控制右键是否可用，不可用时不显示
     	if(calendar_right.getTime().getTime()>calendarToday.getTime().getTime()){
     		mIvRight.setVisibility(View.INVISIBLE);
     	}else mIvRight.setVisibility(View.VISIBLE);
    	updataHistroyDataView();
    	// The chart is reloaded for the new period, so any earlier bar selection is cleared.
    	historyDataView.setSelectIndex(-1);/**默认选不中任何选项**/
    }

     /**
     * 按当前视图类型平移日历
     */
    private void updateCalendar(Calendar c,int state)
    {
     	switch (dataFilterType)
		{
			case 0:
				c.add(Calendar.YEAR, state);
				break;
			case 1:
				c.add(Calendar.MONTH, state);
				break;
			default:
				c.add(Calendar.DATE, state);
				break;
		}
    }
}
