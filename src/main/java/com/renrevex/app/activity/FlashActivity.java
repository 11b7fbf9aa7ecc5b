/*
 * Full-screen splash that gates app start behind an accepted disclaimer, four runtime permissions
 * and an enabled location provider, then routes to login, the empty-garage screen or home. The
 * disclaimer flag is read from SPUtils; without it DisclaimerActivity is started for a result, and
 * an OK result stores the flag and enters the same permission chain. The chain asks for camera,
 * coarse location, external storage write and phone state in that order, each step starting only
 * after the previous grant. A denial or a disabled location service sends the user to a settings
 * screen and sets waitForPermission, so onResume reruns the whole chain on return.
 */
package com.renrevex.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.selrerix.helper.SPUtils;
import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.LogBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.debug.Debug;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.module.db.DbUser;
import com.renrevex.app.utils.SPParUtils;

import li.xiangyang.android.midialog.ConfirmDialog;

import org.apache.log4j.Logger;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class FlashActivity extends BaseActivity {
	private Logger log = Logger.getLogger(FlashActivity.class);
	/**
	 * True only between leaving for the app-details or location-source settings screen and the
	 * next onResume.
	 */
	private boolean waitForPermission=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The full-screen flag hides the status bar for the splash layout set just below.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
			// Once the disclaimer has been accepted, later launches skip straight to the
			// permission chain.
			if (SPUtils.getBooleanDefalse("accept_disclaimer")){
				requestPermission();
			}else{
				// Request code 1110 is matched in onActivityResult.
				startActivityForResult(new Intent(this, DisclaimerActivity.class), 1110);
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set only after the user is sent to a settings screen. Coming back here runs the whole
		// chain again, once, starting from camera.
		if (waitForPermission){
			waitForPermission=false;
			requestPermission();
		}
	}

	/**
	 * Each flatMap turns a grant into the next permission request; getPermission comes from the
	 * base activity and yields one Boolean per request.
	 */
	private void requestPermission(){
		log.info("申请相机权限");
		getPermission(Manifest.permission.CAMERA)
				.flatMap(new Func1<Boolean, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(Boolean aBoolean) {
						log.info("相机权限:"+aBoolean);
						if (aBoolean)
						{
							log.info("申请定位权限");
							return getPermission(
									Manifest.permission.ACCESS_COARSE_LOCATION);
						}else {
							// Returning an empty Observable ends the chain here, so no later
							// permission is asked and the subscriber never runs; the dialog
							// decides between quitting and going to settings.
							requirePermission(getString(R.string.permission_camera_required), Manifest.permission.CAMERA);
							return Observable.empty();
						}
					}
				})
				.flatMap(new Func1<Boolean, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(Boolean aBoolean) {
						log.info("定位权限:"+aBoolean);
						if (aBoolean){
							log.info("申请外部存储读写权限");
							return getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}else{
							requirePermission(getString(R.string.permission_location_service_required), Manifest.permission.ACCESS_COARSE_LOCATION);
							return Observable.empty();
						}
					}
				})
				.flatMap(new Func1<Boolean, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(Boolean aBoolean) {
						log.info("外部存储读写权限:"+aBoolean);
						if (aBoolean) {
							log.info("申请读取手机状态权限");
							return getPermission(Manifest.permission.READ_PHONE_STATE);
						} else {
							requirePermission(getString(R.string.permission_write_external_storage_required), Manifest.permission.WRITE_EXTERNAL_STORAGE);
							return Observable.empty();
						}
					}
				})
				.flatMap(new Func1<Boolean, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(Boolean aBoolean) {
						log.info("读取手机状态权限:"+aBoolean);
						if (aBoolean) {
							return Observable.just(aBoolean);
						} else {
							requirePermission(getString(R.string.permission_read_phone_stage_required), Manifest.permission.READ_PHONE_STATE);
							return Observable.empty();
						}
					}
				})
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						// A grant of all four still needs a GPS or network provider; when both are
						// off, isLocationServiceEnabled shows its own dialog and launch waits for
						// the rerun from onResume.
						if (aBoolean){
							if (isLocationServiceEnabled()){
								launch();
							}
						}else{
							finish();
						}
					}
				});
	}

	/**
	 * Cancel finishes the splash; confirm opens this package's app-details settings page, where
	 * the user can grant the named permission by hand.
	 */
	private void requirePermission(String message,String permission) {
		ConfirmDialog requirePermissionDialog=new ConfirmDialog(this, new ConfirmDialog.IListener() {
			@Override
			public void onCancel() {
				finish();
			}

			@Override
			public void onSure() {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack
				// and the recents list once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
				// onResume clears this flag, so only the return from the settings repeats the
				// permission chain.
				waitForPermission=true;
			}
		}, getString(R.string.alert),message);
		requirePermissionDialog.setButtonText(getString(R.string.quit), getString(R.string.setting));
		requirePermissionDialog.show();
	}

	/**
	 * Returns true when either the GPS or the network provider is enabled. A provider check that
	 * throws counts as disabled, so a failure on one can still pass through the other.
	 */
	private boolean isLocationServiceEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnabled = false;
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}

		boolean networkEnabled = false;
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}

		if(!gpsEnabled && !networkEnabled){
			new ConfirmDialog(this, new ConfirmDialog.IListener() {
				@Override
				public void onCancel() {
					finish();
				}

				@Override
				public void onSure() {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					// The return from location settings reruns the full permission chain, not just
					// this check.
					waitForPermission = true;
				}
			}, getString(R.string.alert), getString(R.string.permission_need_location_service_enabled)).show();
			return false;
		}
		else return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case 1110:
				// Any result other than OK, including backing out of the disclaimer, closes the
				// splash and the app stays unstarted.
				if (resultCode==RESULT_OK){
					SPUtils.saveBoolean("accept_disclaimer",true);
					requestPermission();
				}else{
					finish();
				}
				break;
			default:break;
		}
	}

	/**
	 * A one-time wipe runs first: while the new_auth flag is unset, the current user and bike are
	 * dropped together with every stored DbUser and DbBike row, then the flag is saved so later
	 * launches skip it.
	 */
	public void launch() {
		if (!SPParUtils.getBooleanDefalse("new_auth")) {
			UserBiz.deleteCurrentUser();
			BikeBiz.deleteCurrentBike();
			DbUser.deleteAll(DbUser.class);
			DbBike.deleteAll(DbBike.class);

			SPParUtils.saveBoolean("new_auth", true);
		}
		if (UserBiz.getCurrentUser() == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// Logs are uploaded only when a user is logged in.
			LogBiz.uploadLogs(getApplicationContext());
			// In debug mode the splash stays open after the upload instead of routing on.
			if (!Debug.isIndebug) {
				if (BikeBiz.getCurrentBike() == null) {
					startActivity(new Intent(this, EmptyGarageActivity.class));
				} else {
					startActivity(new Intent(this, HomeActivity.class));
				}
				finish();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the splash cannot be left with the back key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
