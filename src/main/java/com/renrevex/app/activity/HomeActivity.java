/*
 * Home screen for the current bike: it subscribes in onCreate to bike, Bluetooth-transfer and
 * settings events from Events and drives one status panel that switches between a progress row and
 * an error row. MainPresent is created and opened at the end of onCreate and closed in onDestroy.
 * initUI runs on creation and on every configuration change, so it rebuilds the screen from the
 * fields openBluetoothFailed and lastInstantData and from CheckResultBiz. The dashboard
 * (MainActivity) opens automatically when riding starts, but only while autoWatch is true and the
 * screen is visible. pauseForBackground tells a move to a child screen apart from a real move to
 * the background.
 */
package com.renrevex.app.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvovia.ble.BleStatusOperator;
import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.CheckResultBiz;
import com.renrevex.app.biz.LocationBiz;
import com.renrevex.app.biz.StageBiz;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.present.MainPresent;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.rxjava.event.BleInstantData;
import com.renrevex.app.utils.RidingState;
import com.renrevex.app.utils.SyncHelper;
import com.renrevex.app.utils.UnitUtil;
import com.renrevex.app.view.BgView;
import com.renrevex.app.view.DataView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.log4j.Logger;

import rx.android.schedulers.AndroidSchedulers;

public class HomeActivity extends BaseActivity {
  private Logger log = Logger.getLogger(HomeActivity.class);
  @BindView(R.id.iv_bike) ImageView imgBike;
  @BindView(R.id.bgView) BgView bgView;
  @BindView(R.id.text_distance) DataView mTextDistance;
  @BindView(R.id.text_calorie) DataView mTextCalorie;
  @BindView(R.id.text_remain_battery) DataView mTextRemainBattery;
  /**
   * Latest instant data from the bike, or null before any data arrives and after a disconnect; its
   * speed is compared with the next sample to detect the start of a ride.
   */
  private BleInstantData lastInstantData;
  MainPresent present;
  @BindView(R.id.progressBar) ProgressBar progressBar;
  @BindView(R.id.txtName) TextView mTxtName;
  @BindView(R.id.txtProgress) TextView mTxtProgress;
  @BindView(R.id.txtBikeError) TextView mTxtBikeError;

  @BindView(R.id.rlProgress) View mLayoutProgress;
  @BindView(R.id.rlBikeError) View mLayoutBikeError;
  @BindView(R.id.llStatusPanel) View mLayoutStatusPanel;

  /**
   * Set when opening Bluetooth fails and cleared on connecting or connected; when it is set,
   * initUI and clickErrors show the Bluetooth message and request instead of check results.
   */
  private boolean openBluetoothFailed = false;
  /**
   * True between onResume and onPause; showWatch does nothing while it is false.
   */
  private boolean visible = false;
  /**
   * Reset to true on each onResume; startActivity and the double-back exit set it false, so
   * onPause runs the background task only when the app really leaves the foreground.
   */
  private boolean pauseForBackground = true;
  /**
   * Static, so it outlives this activity instance; opening the dashboard by hand turns it off, and
   * onDestroy turns it back on.
   */
  public static boolean autoWatch = true;

  private GestureDetector mGestureDetector;

  /**
   * False from BLE_START_TRANSFER until BLE_END_TRANSFER; the back key refuses to exit meanwhile.
   */
  private boolean canExit = true;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    if (BikeBiz.getCurrentBike() == null) {
      log.error("当前没有车,退出主页");
      finish();
    }

    LocationBiz.getCurrentLocation(this, new LocationBiz.ILocation() {
      @Override public void success(LocationBiz.Location location) {
        log.info("当前城市:" + location.getCity());
      }

      @Override public void fail() {
        log.error("定位失败");
      }
    });

    // 每次进主页清空检查结果
    CheckResultBiz.deleteAll();

    initUI();

    addSubscription(Events.UINTS_SYSTEM_SETTING_CHANGE.observeOn(AndroidSchedulers.mainThread())
        .subscribe(s -> {
          refreshStatData();
        }));

    addSubscription(Events.CURRENT_BIKE_NAME_CHANGED.subscribe(s -> {
      mTxtName.setText(s);
    }));

    // 数据同步开始
    addSubscription(Events.BLE_START_TRANSFER.observeOn(AndroidSchedulers.mainThread())
        .subscribe(s -> {
          canExit = false;
          showProgress(s);
        }));

    // Progress events that arrive faster than the main thread handles them are dropped instead of
    // queued, and they are shown only while connected, so a late one cannot overwrite the
    // connecting message after a disconnect.
    addSubscription(
        Events.BLE_PROGRESS_TRANSFER.onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
            .subscribe(s -> {
              if (present != null && present.isConnected()) {
                showProgress(s);
              }
            }));

    // 数据同步完成
    addSubscription(Events.BLE_END_TRANSFER.observeOn(AndroidSchedulers.mainThread())
        .subscribe(s -> {
          canExit = true;
          showProgress(s);
          // Keeps the final transfer message on screen for 500 ms before the panel closes, unless
          // the bike disconnected meanwhile and the panel shows the connecting message.
          progressBar.postDelayed(new Runnable() {
            @Override public void run() {
              if (present != null && present.isConnected()) {
                hideProgress();
              }
            }
          }, 500);
        }));

    addSubscription(Events.CURRENT_BIKE_TODAY_DISTANCE_CHANGE.observeOn(AndroidSchedulers.mainThread())
        .subscribe(integer -> {
          // Stored distance is in km and converted when miles are selected; the BigDecimal built
          // from Float.toString floors to one decimal, e.g. 12.39 gives 12.3.
          DbStage stage = StageBiz.getTodayStage();
          float today = stage.getDistance();
          if (isMile()) {
            today = UnitUtil.km_mile(today);
          }
          mTextDistance.setData(new BigDecimal(Float.toString(today)).setScale(1, RoundingMode.FLOOR).floatValue(),
              "%.1f");
          mTextCalorie.setData(stage.getCalorie(), "%.0f");
        }));

    addSubscription(Events.CURRENT_BIKE_BETTERY_CHANGE.observeOn(AndroidSchedulers.mainThread())
        .subscribe(integer -> {
          mTextRemainBattery.setData(integer, "%.0f");
        }));

    addSubscription(Events.CURRENT_BIKE_RECEIVED_DATA.observeOn(AndroidSchedulers.mainThread())
        .subscribe(data -> {
          // 开始骑行
          if (autoWatch && (lastInstantData == null || lastInstantData.getSpeed() == 0)
              && data.getSpeed() > 0) {
            showWatch();
          }

          // Stored after the check so the next sample is compared with this one.
          lastInstantData = data;

          RidingState.setBattery(data.getBattery());
          RidingState.setSpeed(data.getSpeed());
        }));

    // 开始尝试连接车
    addSubscription(Events.CURRENT_BIKE_START_CONNECTING.observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {
          openBluetoothFailed = false;
          hideBikeError();
          showProgress(getString(R.string.connecting));
        }));

    // 连接上车
    addSubscription(Events.CURRENT_BIKE_CONNECTED.observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {
          refreshBg();
          openBluetoothFailed = false;
          hideBikeError();
          hideProgress();

          // Covers the case where speed was already above zero when the connected event came.
          if (autoWatch && lastInstantData != null && lastInstantData.getSpeed() > 0) {
            showWatch();
          }
        }));

    // 车断开连接
    addSubscription(
        Events.CURRENT_BIKE_DISCONNECTED.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(o -> {
              refreshBg();
              showProgress(getString(R.string.connecting));
              // Clearing the data makes the next positive speed count as a new ride start.
              lastInstantData = null;
            }));

    addSubscription(Events.OPEN_BLUETOOTH_FAILED.observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {
          openBluetoothFailed = true;
          log.warn("蓝牙没有开启,申请打开蓝牙");
          // Skips the error and the enable-Bluetooth request once the activity is destroyed.
          if (!isDestroyed()) {
            showBikeError(getString(R.string.keep_your_bluetooth_open));
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 999);
          }
        }));

    addSubscription(Events.BLE_BIKE_GOT_ERROR_CODES
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(errorCodes -> {
          // An empty list hides the whole status panel through hideBikeError.
          if (errorCodes.size() > 0) {
            showBikeError(String.format(getString(R.string.issues_found), errorCodes.size()));
          } else {
            hideBikeError();
          }
        }));

    mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
          float velocityY) {
        // Either event can be null, so both are checked. A raw move of more than 100 px opens the
        // dashboard, e.g. a swipe from y 800 to y 650 is 150 px; portrait needs an upward swipe
        // and landscape a leftward one.
        if (e1 != null && e2 != null) {
          if (isPortrait()) {
            // 上滑显示仪表盘
            if (e1.getRawY() - e2.getRawY() > 100) {
              clickShowWatch();
              return true;
            }
          } else {
            // 左滑显示仪表盘
            if (e1.getRawX() - e2.getRawX() > 100) {
              clickShowWatch();
              return true;
            }
          }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
      }
    });

    log.info("主页启动,启动BleService");
    // present is null until here, so handlers that test present != null treat earlier events as
    // not connected; every subscription is registered before open() is called.
    present = new MainPresent(this);
    present.open();
    SyncHelper.single.downloadAllStage(this);
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    // Every touch goes to the detector, whose result is ignored; the base class still decides the
    // return value.
    mGestureDetector.onTouchEvent(ev);
    return super.onTouchEvent(ev);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The layout is inflated again for the new orientation, and initUI binds the new views and
    // restores panel state from the fields.
    setContentView(R.layout.activity_home);
    initUI();
  }

  @Override protected void onPause() {
    super.onPause();
    visible = false;
    if (pauseForBackground) {
      // 切换到后台,执行后台任务
      present.runBackgroundTask();
    }
  }

  @Override public void onResume() {
    visible = true;

    // Coming back while connected and already moving opens the dashboard again.
    if (present != null && present.isConnected()) {
      if (autoWatch && lastInstantData != null && lastInstantData.getSpeed() > 0) {
        showWatch();
      }
    }

    pauseForBackground = true;
    super.onResume();
  }

  @Override protected void onDestroy() {
    log.info("主页销毁了");
    log.info("准备关闭BleService");
    present.close();
    // Restored here because the flag is static and would otherwise carry over to the next home
    // screen.
    autoWatch = true;
    super.onDestroy();
  }

  private void initUI() {
    // Binding again after setContentView points every view field at the new layout's views.
    ButterKnife.bind(this);

    DbBike currentBike = BikeBiz.getCurrentBike();
    if (currentBike == null) {
      log.error("当前没有车,退出主页");
      finish();
      return;
    }

    imgBike.setImageResource(BikeBiz.getCurrentBikeIcon());

    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

    mTextRemainBattery.setUnit(" %");
    // Battery shows 0 until lastInstantData or a battery event gives a value.
    mTextRemainBattery.setData(0, "%.0f");
    mTxtName.setText(currentBike.getName());

    // hideProgress only closes the panel while its progress row is showing, so an error row stays
    // visible.
    if (present != null && present.isConnected()) {
      hideProgress();
    }

    refreshBg();

    mTextCalorie.setUnit(" kcal");
    refreshStatData();

    // 设置检查结果
    if (openBluetoothFailed) {
      showBikeError(getString(R.string.keep_your_bluetooth_open));
    } else if (CheckResultBiz.hasError()) {
      List<BleStatusOperator.ErrorCode> errorCodes =
          BleStatusOperator.parseErrorCode(CheckResultBiz.getResult().getErrors());
      if (errorCodes.size() > 0) {
        showBikeError(String.format(getString(R.string.issues_found), errorCodes.size()));
      }
    }
  }

  /**
   * When connected, the background centre ratios depend on orientation and the bike image is fully
   * opaque; when not connected, both ratios are set to -1 and the alpha to 127.
   */
  private void refreshBg() {
    if (present != null && present.isConnected()) {
      if (isPortrait()) {
        bgView.setCenterXRatio(0.5f);
        bgView.setCenterYRatio(0.38f);
      } else {
        bgView.setCenterYRatio(0.5f);
        bgView.setCenterXRatio(0.33f);
      }
      imgBike.setImageAlpha(255);
      hideProgress();
    } else {
      bgView.setCenterYRatio(-1);
      bgView.setCenterXRatio(-1);
      imgBike.setImageAlpha(127);
    }
  }

  private void refreshStatData() {
    if (lastInstantData != null) {
      mTextRemainBattery.setData(lastInstantData.getBattery(), "%.0f");
    }
    mTextDistance.setUnit(isMile() ? " mi" : " km");

    // 今日数据
    DbStage stage = StageBiz.getTodayStage();
    float today = stage.getDistance();
    if (isMile()) {
      today = UnitUtil.km_mile(today);
    }
    // Floors to one decimal, e.g. 5.08 gives 5.0.
    today = new BigDecimal(Float.toString(today)).setScale(1, RoundingMode.FLOOR).floatValue();
    mTextDistance.setData(today);
    mTextCalorie.setData(stage.getCalorie(), "%.0f");
  }

  /**
   * The error row is hidden only when switching away from it, so repeated progress messages just
   * update the text.
   */
  private void showProgress(String msg) {
    if (mLayoutStatusPanel.getVisibility() != View.VISIBLE) {
      mLayoutStatusPanel.setVisibility(View.VISIBLE);
    }
    if (mLayoutProgress.getVisibility() != View.VISIBLE) {
      mLayoutBikeError.setVisibility(View.GONE);
      mLayoutProgress.setVisibility(View.VISIBLE);
    }
    mTxtProgress.setText(msg);
  }

  private void showBikeError(String msg) {
    if (mLayoutStatusPanel.getVisibility() != View.VISIBLE) {
      mLayoutStatusPanel.setVisibility(View.VISIBLE);
    }
    if (mLayoutBikeError.getVisibility() != View.VISIBLE) {
      mLayoutBikeError.setVisibility(View.VISIBLE);
      mLayoutProgress.setVisibility(View.GONE);
    }
    mTxtBikeError.setText(msg);
  }

  /**
   * Hides the whole panel, so any progress row showing with it goes too.
   */
  private void hideBikeError() {
    if (mLayoutStatusPanel != null) {
      mLayoutStatusPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Only closes the panel when the progress row is the one showing, so a showing error stays.
   */
  private void hideProgress() {
    if (mLayoutStatusPanel != null && mLayoutProgress.getVisibility() == View.VISIBLE) {
      mLayoutStatusPanel.setVisibility(View.GONE);
    }
  }

  @OnClick({
      R.id.imgData, R.id.iv_more
  }) public void onClick(View view) {
    if (view.getId() == R.id.iv_more) {
      Intent intent = new Intent(this, APPSettingActivity.class);
      startActivity(intent);
    } else {
      startActivity(new Intent(this, HistoryDataActivity.class));
    }
  }

  @OnClick(R.id.tv_garage) public void onClick() {
    Intent intent = new Intent(this, GarageActivity.class);
    // Passes the bike's total distance and the connection state to the garage screen.
    intent.putExtra("total_distance", BikeBiz.getCurrentBike().getTotal_distance());
    intent.putExtra("connected", present.isConnected());
    startActivity(intent);
  }

  /**
   * Opening the dashboard by hand stops automatic opening until onDestroy sets autoWatch back.
   */
  @OnClick(R.id.btnShowWatch) void clickShowWatch() {
    showWatch();
    autoWatch = false;
  }

  /**
   * Tapping the error row asks to enable Bluetooth if that failed; otherwise it opens the check
   * results, but only if some exist.
   */
  @OnClick(R.id.rlBikeError) void clickErrors() {
    if (openBluetoothFailed) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 999);
    } else if (CheckResultBiz.hasError()) {
      startActivity(new Intent(this, CheckResultActivity.class));
    }
  }

  private void showWatch() {
    // 在后台不弹出
    if (!visible) {
      return;
    }

    // The static MainActivity.showing flag keeps a second dashboard from starting while one is
    // marked as showing.
    if (!MainActivity.showing) {
      Intent intent = new Intent(this, MainActivity.class);
      if (lastInstantData != null) {
        intent.putExtra("gear", lastInstantData.getGear());
        intent.putExtra("battery", lastInstantData.getBattery());
      }
      startActivity(intent);
      MainActivity.showing = true;
    }
  }

  /**
   * Calls to startActivity(Intent), including those from showWatch and the click handlers, go
   * through here, so leaving for them skips the background task in onPause.
   */
  @Override public void startActivity(Intent intent) {
    // 启动子界面,不会切换到真正的后台
    pauseForBackground = false;
    super.startActivity(intent);
  }

  /**
   * Time of the last back press that showed the exit hint.
   */
  long lastClickTime = 0;

  /**
   * Two back presses less than 2000 ms apart exit, e.g. at 0 and 1500 ms; at 0 and 2500 ms the
   * second press only shows the hint again. The back key is always consumed.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!canExit) {
        toast(getString(R.string.cannot_exit_now));
      } else if (System.currentTimeMillis() - lastClickTime < 2000) {
        pauseForBackground = false;
        finish();
      } else {
        lastClickTime = System.currentTimeMillis();
        Toast.makeText(this, getString(R.string.click_twice_to_exit), Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
