/*
 * Shows the live riding dashboard for the current bike: a dial with speed, gear, calorie and
 * battery, plus trip and total distance. Each data packet from the bike event stream goes through
 * updateData, which stores the raw values in fields and redraws the views in km or miles. init
 * redraws the same fields after a layout reload. A Handler drives two timers that act on the last
 * packet: a 9 s no-data timeout that zeroes the speed, and, when auto watch is on, a 5 s countdown
 * that closes the screen if speed stays at 0.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.rxjava.event.BleInstantData;
import com.renrevex.app.utils.ChannelUtils;
import com.renrevex.app.utils.NightModeUtil;
import com.renrevex.app.utils.RidingState;
import com.renrevex.app.utils.UnitUtil;
import com.renrevex.app.view.DataView;
import com.renrevex.app.view.GearTextView;
import com.renrevex.app.view.SportDialPlateBg;
import com.renrevex.app.view.sportdialplate.SportDialPlate;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MainActivity extends BaseActivity {
    private Logger log = Logger.getLogger(MainActivity.class);
    @BindView(R.id.mSportDialPlate)    SportDialPlate mSportDialPlate;
    @BindView(R.id.mSportDialPlateBg)     SportDialPlateBg mSportDialPlateBg;
    @BindView(R.id.tv_gear0)
    GearTextView tv_gear0;
    @BindView(R.id.tv_gear1)
    GearTextView tv_gear1;
    @BindView(R.id.tv_gear2)
    GearTextView tv_gear2;
    @BindView(R.id.tv_gear3)
    GearTextView tv_gear3;
    /**
     * Holds the four gear labels by index, so gear n shows tv_gears.get(n). init clears and
     * rebuilds it after each bind, because a reloaded layout makes new view objects.
     */
    List<TextView> tv_gears =new ArrayList<>();


    @BindView(R.id.text_distance)
    DataView text_distance;
@BindView(R.id.text_total_distance)
    DataView text_total_distance;
    @BindView(R.id.text_remain_distance)
    DataView text_remain_distance;
    @BindView(R.id.llNav)
    View llNav;
    /**
     * Last gear drawn. setGear compares against it to skip redraws. It can also be seeded from the
     * "gear" extra before the first draw.
     */
    int gear = 0;
    float speed=0;
    boolean daymode = false;
    /**
     * Static and true only between onResume and onPause, so other code can tell whether this
     * screen is in front.
     */
    public   static boolean  showing = false;
    private Handler mHandler;
    /**
     * Set to false by clickNav and by onActivityResult for request 111 so the next pause or resume
     * skips the slide animation. Both lifecycle methods then set it back to true.
     */
    private boolean animatingForHome  = true;

    /**
     * Most recent packet. The timeout, the disconnect handler and the close countdown reuse it to
     * redraw or to test for zero speed.
     */
    private BleInstantData lastInstantData;
    private long lastInstantDataTime;
    float currentDistance;
    float totalDistance;
    int battery;
    private Runnable mInstantDataTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs only 9 s after the last packet, because every new packet removes and reposts
            // it. The 1000 ms test is therefore normally true. It redraws the last packet with
            // speed forced to 0.
            if(System.currentTimeMillis()-lastInstantDataTime>1000&&!isDestroyed()&&lastInstantData!=null){
                BleInstantData data=lastInstantData;
                updateData(data.getDistance(), 0, data.getCalorie(), data.getPower(), data.getTotal_distance(), data.getGear(), data.getStatus(), data.getBattery());
                log.info("超时未收到数据,表盘速度清零");
            }
        }
    };
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mHandler=new Handler();
        // Seeds the total from the stored bike so init can draw it before any packet arrives.
        totalDistance=BikeBiz.getCurrentBike().getTotal_distance();
        Intent intent=getIntent();
        if(intent.hasExtra("gear")){
            this.gear=intent.getIntExtra("gear",0);
        }if(intent.hasExtra("battery")){
            this.battery=intent.getIntExtra("battery",0);
        }
        // init must run after setContentView, because it binds the views it then writes to.
        init();

        setDaymode(NightModeUtil.isDayMode());
        final DbBike currentBike=BikeBiz.getCurrentBike();

        addSubscription(Events.CURRENT_BIKE_RECEIVED_DATA.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BleInstantData>() {
            @Override
            public void call(BleInstantData data) {
                if(isDestroyed())
                    return;
                // Restarts the 9 s no-data timer on every packet, so it fires only after 9 s of
                // silence.
                lastInstantDataTime=System.currentTimeMillis();
                mHandler.removeCallbacks(mInstantDataTimeout);
                mHandler.postDelayed(mInstantDataTimeout,9000);
                // Starts the 5 s close countdown on any zero-speed packet. The countdown ignores
                // repeat calls while one is already pending.
                if(HomeActivity.autoWatch&&data.getSpeed()==0)
                    countingDownToCloseWatch();
                // Compares the field set by the previous packet, or by onCreate, against the
                // stored bike. It saves only when the total has grown, so the stored total never
                // goes down here.
                if(totalDistance>currentBike.getTotal_distance()){
                    currentBike.setTotal_distance(totalDistance);
                    currentBike.save();
                }
                // Stored before updateData so the timeout and the countdown see this packet.
                lastInstantData=data;
                updateData(data.getDistance(), data.getSpeed(), data.getCalorie(), data.getPower(), data.getTotal_distance(), data.getGear(), data.getStatus(), data.getBattery());
            }
        }));

        addSubscription( Events.CURRENT_BIKE_DISCONNECTED.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if(isDestroyed())
                    return;
                // Redraws the last packet with speed 0 so the dial does not freeze at a stale
                // speed.
                if(lastInstantData!=null){
                    BleInstantData data=lastInstantData;
                    updateData(data.getDistance(),0, data.getCalorie(), data.getPower(), data.getTotal_distance(), data.getGear(), data.getStatus(), data.getBattery());
                }
                toast(getString(R.string.ble_disconnected));
                if(HomeActivity.autoWatch)
                    finish();
            }
        }));

          mGestureDetector=new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector missed the down event, so this
                // falls back to the default result.
                if(e1==null||e2==null)
                    return super.onFling(e1, e2, velocityX, velocityY);
                // A downward swipe in portrait, or a rightward swipe in landscape, of more than
                // 100 px closes the watch. For example, a drag from y=300 to y=450 is 150 px and
                // closes it.
                if(isPortrait()){
                    if(e2.getRawY()-e1.getRawY()>100){
                        onClickHideWatch();
                        return  true;
                    }
                }else{
                    if(e2.getRawX()-e1.getRawX()>100){
                        onClickHideWatch();
                        return  true;
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds every touch to the detector so onFling can fire. The event still goes to the
        // default handling.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the layout for the new configuration. init then rebinds and redraws from the
        // stored fields, because the new views start blank.
        setContentView(R.layout.activity_main);
        init();
    }

    public void init(){

        ButterKnife.bind(this);
        if(ChannelUtils.fromGooglePlayChannel(this)){
            llNav.setVisibility(View.INVISIBLE);
        }else {
            llNav.setVisibility(View.VISIBLE);
        }
        // Without clearing, the list would keep views from the old layout, and the indexes in
        // setGear would point at those.
        tv_gears.clear();
        tv_gear0.setSelected(true);
        tv_gears.add(tv_gear0);
        tv_gears.add(tv_gear1);
        tv_gears.add(tv_gear2);
        tv_gears.add(tv_gear3);
        String unitStr;
        // Local copies keep the fields in km. Only the shown values are converted, so a later
        // switch back to km still starts from the raw numbers.
        float currentDistance=this.currentDistance;
        float totalDistance=this.totalDistance;
        float speed=this.speed;
        if(isMile()){
            unitStr=" mi";
            currentDistance= UnitUtil.format_unit(UnitUtil.km_mile(currentDistance),1);
            totalDistance=UnitUtil.format_unit(UnitUtil.km_mile(totalDistance),1);
            speed=UnitUtil.format_unit(UnitUtil.km_mile(speed),1);
        }else {
            unitStr=" km";
        }

        // Forced, because the new gear views start unset even when the gear number has not
        // changed.
        setGear(gear,true);
        text_distance.setUnit(unitStr);
        text_distance.setData(currentDistance);
        text_remain_distance.setUnit(unitStr);
        text_remain_distance.setData(0f);
        text_total_distance.setUnit(unitStr);

        // Total distance is shown with no decimals, e.g. 1234.6 displays as 1235.
        text_total_distance.setData(totalDistance,"%.0f");
        mSportDialPlate.setSpeed(speed);
        // A battery of 0 means no value is known yet, from the extra or from a packet, so the dial
        // keeps its default.
        if(battery>0)
        mSportDialPlate.setBattery(battery);
    }

    /**
     * Every 2 s, feeds updateData a random speed 0–59 and battery 0–100, then schedules itself
     * again.
     */
    void test() {
        Random ran = new Random();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateData(0, ran.nextInt(60), 100, 100, 100,3,1,ran.nextInt(101));
                test();
            }
        }, 2000);
    }

    private void setDaymode(boolean daymode) {
        this.daymode = daymode;
        mSportDialPlate.setDaymode(daymode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing=true;
        RidingState.setForeground(true);
        // Day or night mode may have changed while the screen was away, so it is rechecked on each
        // resume.
        if(NightModeUtil.isDayMode()!=daymode){
            setDaymode(!daymode);
        }
        // Portrait slides the screen in upward and landscape slides it in from the side. This
        // matches the swipe direction that closes it.
        if(animatingForHome){
            if(isPortrait()){
                overridePendingTransition(R.anim.pure_up_in,R.anim.pure_up_out);
            }else {
                overridePendingTransition(R.anim.pure_left_in,R.anim.pure_left_out);
            }
        }
        animatingForHome = true;

    }
    @Override
    protected void onPause() {
        RidingState.setForeground(false);
        super.onPause();
        if(animatingForHome){
            if(isPortrait()){
                overridePendingTransition(R.anim.pure_down_in,R.anim.pure_down_out);
            }else {
                overridePendingTransition(R.anim.pure_right_in,R.anim.pure_right_out);
            }
        }
        animatingForHome = true;
        showing=false;
    }

  /**
   * Also clears HomeActivity.autoWatch, so closing by hand stops the auto watch behavior. The back
   * key does the same.
   */
  @OnClick(R.id.btnHideWatch)
    void onClickHideWatch(){
        finish();
        HomeActivity.autoWatch=false;
    }

    @OnClick(R.id.llNav)
    void clickNav(){
        Intent intent = new Intent(this, WhereGoActivity.class);
        // Request code 111 is matched in onActivityResult to skip the slide animation when
        // returning.
        startActivityForResult(intent,111);
        animatingForHome = false;
    }

    /**
     * Stores speed, battery, total and trip distance in fields before converting units, so init
     * can redraw them later in either unit. Miles conversion uses UnitUtil to one decimal place.
     */
    public void updateData(long distance, float speed, int calorie, int power, int totalDistance,int gear, int unlock,int battery) {
        // Not forced, so the gear views are touched only when the gear changes.
        setGear(gear,false);
        this.totalDistance=totalDistance;
        this.battery=battery;
        this.speed=speed;
        mSportDialPlate.setCalorie(calorie);
        mSportDialPlate.setBattery(battery);
        String unitStr;
        // Divides by 1,000,000. For example, 2,500,000 becomes 2.5 and is shown with the km or mi
        // unit.
        float distanceValue = distance / 1000f / 1000;
        this.currentDistance=distanceValue;
        float totalDistanceValue = totalDistance;

        if(isMile()){
            unitStr=" mi";
            distanceValue=UnitUtil.format_unit(UnitUtil.km_mile(distanceValue),1);
            totalDistanceValue=UnitUtil.format_unit(UnitUtil.km_mile(totalDistanceValue),1);
            speed=UnitUtil.format_unit(UnitUtil.km_mile(speed),1);
        }else {
            unitStr=" km";
        }
        text_distance.setUnit(unitStr);
        text_remain_distance.setUnit(unitStr);
        text_total_distance.setUnit(unitStr);




        text_distance.setData(distanceValue);

        text_total_distance.setData(totalDistanceValue,"%.0f");

        mSportDialPlate.setSpeed(speed);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mInstantDataTimeout);
        super.onDestroy();
    }

    /**
     * gear must be 0–3, because it indexes the four-element tv_gears list; any other value throws.
     * The method hides every label, then shows and selects only the current one.
     */
    private void setGear(int gear,boolean forceSet){
        if(forceSet||gear!=this.gear){
            mSportDialPlate.setGear(gear);
            mSportDialPlateBg.setGear(gear);
            for(TextView tv_gear:tv_gears)
                tv_gear.setVisibility(View.GONE);
            TextView curGearTv= tv_gears.get(gear);
            curGearTv.setSelected(true);
            curGearTv.setVisibility(View.VISIBLE);
            this.gear=gear;
        }

    }

    @Override
    public boolean isPortrait() {
        int ori = getResources().getConfiguration().orientation;     //获取屏幕方向
        return ori == Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * Guards against starting more than one countdown while one is pending.
     */
    private boolean countingDownToCloseWatch;
    private void countingDownToCloseWatch(){
        if(countingDownToCloseWatch)
            return;
        countingDownToCloseWatch=true;
        log.info("速度变0,倒计时退出表盘");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks the newest packet after 5 s, not the one that started the countdown. If
                // speed rose in between, the flag is cleared so a later stop can start a new
                // countdown.
                if(lastInstantData!=null&&lastInstantData.getSpeed()==0){
                    MainActivity.this.finish();
                }else {
                    countingDownToCloseWatch=false;
                }
            }
        },5000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and turns off auto watch, the same as the hide button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            HomeActivity.autoWatch=false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so clearing the flag here makes the resume after
        // returning from navigation skip the slide animation.
        if (requestCode == 111) {
            animatingForHome = false;
        }

    }
}
