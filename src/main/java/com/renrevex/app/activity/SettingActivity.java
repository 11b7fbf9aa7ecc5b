/*
 * Shows the settings rows and handles their clicks in onClick. The unit row opens a two-option
 * dialog preselected from isMile() and sends the choice to the server. The manual row opens the
 * help page in the web explorer, and the about row opens AboutActivity. A unit change is stored in
 * the current user and announced on UINTS_SYSTEM_SETTING_CHANGE only after the server accepts it.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.selrerix.helper.Tool;
import com.renrevex.app.R;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.rxjava.Events;

import li.xiangyang.android.android_webexplorer.WebExplorerActivity;
import li.xiangyang.android.midialog.OptionsDialog;

import org.json.JSONObject;

/**
 * The older settings list; each row does what the same row of APPSettingActivity does.
 */
public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Bound after setContentView, so the layout's views exist when the bindings are resolved.
        ButterKnife.bind(this);
    }

    void userSetting() {
        startActivity(new Intent(this, UserSettingActivity.class));
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_unitswitch:
                new OptionsDialog(this, new OptionsDialog.IListener() {
                    @Override
                    public void onSelected(int i, String v) {
                        // Option 0 is metric and option 1 imperial, so index 0 sends "km" and any
                        // other index sends "mile".
                        updateUnit(i == 0 ? "km" : "mile");
                    }

                    @Override
                    public void onCancel() {
                    }
                }, getString(R.string.uint_system), isMile() ? 1 : 0,
                        new String[]{getString(R.string.metric), getString(R.string.imperial)}).show();
                break;
            case R.id.tv_mannual:
                WebExplorerActivity.open(this, "http://help.example/android/faq/type.shtml?app=renrevex");
                break;
            case R.id.tv_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.tv_privacy:
                break;
        }
    }

    private void updateUnit(final String unit) {
        HttpClient.post(this, "user/changeunit.api", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                // The local user changes only after the server accepts, so a failed request leaves
                // the stored unit as it was. Subscribers are notified after the save.
                UserBiz.getCurrentUser().setUint_distance(unit);
                UserBiz.getCurrentUser().save();
                Events.UINTS_SYSTEM_SETTING_CHANGE.onNext(null);
                Tool.toast(getString(R.string.success));
            }

            @Override
            public void onFailure(Throwable error, String errMsg) {
                Tool.toast(getString(R.string.fail) + ":" + errMsg);
            }
        }, new Par("distance", unit));
    }
}
