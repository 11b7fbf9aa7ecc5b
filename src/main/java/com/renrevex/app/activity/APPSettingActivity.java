/*
 * Settings screen that links to other screens and lets the user switch the distance unit between
 * metric and imperial. A unit change is posted to the server first; only when the request succeeds
 * is the current user's unit updated and saved locally, the unit-change event emitted and the
 * label refreshed, so a failed request leaves local state untouched.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selrerix.helper.Tool;
import com.renrevex.app.R;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.rxjava.Events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import li.xiangyang.android.android_webexplorer.WebExplorerActivity;
import li.xiangyang.android.midialog.OptionsDialog;
import li.xiangyang.android.midialog.ProgressDialog;

import org.json.JSONObject;

public class APPSettingActivity extends BaseActivity {
    @BindView(R.id.txtUintSystem)
    TextView txtUnitSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        ButterKnife.bind(this);
        afterCreate(savedInstanceState);
    }

    public void afterCreate(Bundle savedInstanceState) {
        refresh();
    }

    /**
     * Shows imperial only when isMile() is true, so a missing user or an unset unit displays
     * metric.
     */
    private void refresh() {
        if(!isMile()) {
            txtUnitSystem.setText(R.string.metric);
        } else {
            txtUnitSystem.setText(R.string.imperial);
        }
    }

    @OnClick({R.id.rlUserSetting, R.id.rl_unit_switch, R.id.rlServiceStation, R.id.rlHelp,
            R.id.rlDataRight, R.id.rl_about, R.id.rl_privacy})
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.rlUserSetting: {
                startActivity(new Intent(APPSettingActivity.this, UserSettingActivity.class));
            } break;

            case R.id.rlServiceStation: {
                startActivity(new Intent(APPSettingActivity.this, ServiceStationActivity.class));
            } break;

            case R.id.rlHelp: {
                WebExplorerActivity.open(this, "http://help.example/android/faq/type.shtml?app=renrevex");
            } break;

            case R.id.rl_unit_switch: {
                // Option index 0 is metric and 1 imperial, and the dialog preselects the current
                // one; the choice is inverted into updateUnit's code, e.g. picking imperial (i =
                // 1) calls updateUnit(0), which sends "mile".
                OptionsDialog d = new OptionsDialog(this, new OptionsDialog.IListener() {
                    @Override
                    public void onSelected(int i, String v) {
                        updateUnit(i == 0 ? 1 : 0);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, getString(R.string.uint_system), isMile() ? 1 : 0,
                        new String[]{getString(R.string.metric), getString(R.string.imperial)});
                d.show();
            } break;

            case R.id.rl_about: {
                startActivity(new Intent(APPSettingActivity.this, AboutActivity.class));
            } break;

            case R.id.rlDataRight: {
                Map<String, String> headers = new HashMap<>(1);
                // The data-rights page gets the current user's token as a request header;
                // getCurrentUser() is dereferenced directly, so this assumes a logged-in user.
                headers.put("X-IR-USER-TOKEN", UserBiz.getCurrentUser().getToken());
                WebExplorerActivity.open(this, "https://passport.example/privacy/data/interest", headers);
            } break;

            case R.id.rl_privacy: break;
        }
    }

    // unit 1 means metric (km), anything else imperial (mile)
    void updateUnit(final int unit) {
        final String u = unit == 1 ? "km" : "mile";
        // The runnable only runs after the server accepts the change; it sets the unit before
        // refresh() so the label reads the new value, and saves and notifies listeners in between.
        saveChanges(u, new Runnable() {
            @Override
            public void run() {
                UserBiz.getCurrentUser().setUint_distance(unit == 1 ? "km" : "mile");
                UserBiz.getCurrentUser().save();
                Events.UINTS_SYSTEM_SETTING_CHANGE.onNext(null);
                refresh();
            }
        });
    }

    /**
     * Posts the unit change to user/changeunit.api behind a progress dialog; a null distance sends
     * no parameters. Both callbacks dismiss the dialog: success then runs the caller's follow-up
     * and toasts, failure toasts the server's message.
     */
    private void saveChanges(String distance, final Runnable runnable) {
        List<Par> pars = new ArrayList<>();
        if(distance != null) pars.add(new Par("distance", distance));

        final ProgressDialog dlg = new ProgressDialog(this, getString(R.string.saving_info));
        dlg.show();
        HttpClient.post(this, "user/changeunit.api", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                dlg.dismiss();
                runnable.run();
                Tool.toast(getString(R.string.success));
            }
            @Override
            public void onFailure(Throwable error, String errMsg) {
                dlg.dismiss();
                Tool.toast(getString(R.string.fail) + ":" + errMsg);
            }
        }, pars.toArray(new Par[pars.size()]));
    }
}
