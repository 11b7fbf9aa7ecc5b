/*
 * Shows the current DbUser in the profile rows and edits one field at a time. The change_ handlers
 * open a text or options dialog, and save posts that single field. On success every local profile
 * field is overwritten from the user object in the response, saved and redrawn by refresh. An
 * avatar is copied into the cache, uploaded and then saved like any other field, by its returned
 * key. The isNew and loggedOut flags decide in finish whether the empty garage opens next.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.module.db.DbUser;
import com.renrevex.app.utils.PhotoHelper;
import com.renrevex.app.utils.QiniuUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import de.hdodenhof.circleimageview.CircleImageView;

import li.xiangyang.android.midialog.InputDialog;
import li.xiangyang.android.midialog.OptionsDialog;
import li.xiangyang.android.midialog.ProgressDialog;

import org.json.JSONObject;

/**
 * The user's profile. Each row edits one field through a dialog and saves it on the server, then
 * in DbUser. Opened with isNew after registering, it goes on to the empty garage when left.
 */
public class UserSettingActivity extends BaseActivity {
    private static final int REQUEST_PICK_AVATAR = 1;

    @BindView(R.id.iv_avator)
    CircleImageView mIvAvator;
    @BindView(R.id.tv_nickname)
    TextView mTvNickname;
    @BindView(R.id.tv_birthday)
    TextView mTvBirthday;
    @BindView(R.id.tv_gender)
    TextView mTvGender;
    @BindView(R.id.tv_height)
    TextView mTvHeight;
    @BindView(R.id.tv_weight)
    TextView mTvWeight;
    @BindView(R.id.tv_email)
    TextView mTvEmail;

    /**
     * Set from the isNew extra in onCreate; together with loggedOut it decides in finish whether
     * the empty garage follows.
     */
    private boolean isNew;
    /**
     * Set by clickLogout just before it calls finish, so leaving by logout skips the empty garage.
     */
    private boolean loggedOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        ButterKnife.bind(this);
        isNew = getIntent().getBooleanExtra("isNew", false);
        refresh();
    }

    private void refresh() {
        DbUser user = UserBiz.getCurrentUser();
        mTvNickname.setText(user.getName());
        mTvEmail.setText(user.getEmail());
        mTvBirthday.setText(user.getBirthday());
        // A sex of 2 shows female, 1 shows male, and any other value, 0 included, shows not set.
        mTvGender.setText(user.getSex() == 2 ? R.string.female : user.getSex() == 1 ? R.string.male : R.string.not_set);
        // Zero or negative values show blank rather than "0 cm"; for example, 180 shows "180 cm".
        mTvHeight.setText(user.getHeight() > 0 ? user.getHeight() + " cm" : "");
        mTvWeight.setText(user.getWeight() > 0 ? user.getWeight() + " kg" : "");
        PhotoHelper.loadcirclephoto(this, mIvAvator, mIvAvator.getLayoutParams().width, user.getAvatar_path(), false);
    }

    void change_avator() {
        // Any app that offers images can answer; its result arrives in onActivityResult under
        // REQUEST_PICK_AVATAR.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_AVATAR);
    }

    void change_nickname() {
        edit(R.string.nickname, "name", UserBiz.getCurrentUser().getName());
    }

    void change_email() {
        edit(R.string.email, "email", UserBiz.getCurrentUser().getEmail());
    }

    void change_birthday() {
        edit(R.string.birthday, "birthday", UserBiz.getCurrentUser().getBirthday());
    }

    void change_height() {
        edit(R.string.height, "height", String.valueOf(UserBiz.getCurrentUser().getHeight()));
    }

    void change_weight() {
        edit(R.string.weight, "weight", String.valueOf(UserBiz.getCurrentUser().getWeight()));
    }

    void change_gender() {
        final DbUser user = UserBiz.getCurrentUser();
        new OptionsDialog(this, new OptionsDialog.IListener() {
            @Override
            public void onSelected(int i, String v) {
                // Row 0 is male and row 1 female, so i + 1 gives the stored codes 1 and 2. The
                // initial selection goes the other way, as sex - 1.
                save("sex", String.valueOf(i + 1));
            }

            @Override
            public void onCancel() {
            }
        }, getString(R.string.gender), user.getSex() - 1,
                new String[]{getString(R.string.male), getString(R.string.female)}).show();
    }

    private void edit(int title, final String field, String value) {
        new InputDialog(this, new InputDialog.IListener() {
            @Override
            public void onDone(InputDialog dialog, String txt) {
                save(field, txt.trim());
            }

            @Override
            public void onCancel() {
            }
        }, getString(title), value, getString(title)).show();
    }

    /**
     * Sends one field to the server; DbUser takes the user the server answers with.
     */
    private void save(String field, String value) {
        final ProgressDialog dlg = new ProgressDialog(this, getString(R.string.saving_info));
        dlg.show();
        HttpClient.post(this, "user/update.api", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                dlg.dismiss();
                // The whole user object in the response replaces every local profile field, not
                // only the one sent.
                JSONObject json = response.optJSONObject("user");
                DbUser user = UserBiz.getCurrentUser();
                user.setName(text(json, "name"));
                user.setEmail(text(json, "email"));
                user.setBirthday(text(json, "birthday"));
                // optInt gives 0 for a missing or null number, which refresh then shows as not set
                // or blank.
                user.setSex(json.optInt("sex"));
                user.setHeight(json.optInt("height"));
                user.setWeight(json.optInt("weight"));
                user.setAvatar_path(text(json, "avatar_path"));
                user.save();
                refresh();
                toast(getString(R.string.save_success));
            }

            @Override
            public void onFailure(Throwable error, String errMsg) {
                dlg.dismiss();
                toast(getString(R.string.fail) + ":" + errMsg);
            }
        }, new Par(field, value));
    }

    /** The field's text; null when the server sends null (optString would give "null"). */
    private static String text(JSONObject json, String field) {
        return json.isNull(field) ? null : json.optString(field);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful avatar pick that carries data goes on; a cancelled picker or another
        // request code is ignored.
        if (requestCode != REQUEST_PICK_AVATAR || resultCode != RESULT_OK || data == null) return;
        // The picked content is copied to one fixed cache file, overwritten on each pick, because
        // the upload takes a File.
        File file = new File(getCacheDir(), "avatar");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            toast(getString(R.string.fail));
            return;
        }
        // The upload key is built from the current user id. After the upload, the key that comes
        // back becomes the new avatar_path through save.
        String key = QiniuUtil.generateUniqueKey(1, String.valueOf(UserBiz.getCurrentUserId()));
        QiniuUtil.uploadImage(this, key, file, new QiniuUtil.UploadCallback() {
            @Override
            public void success(QiniuUtil.QiniuUploadReturn qur) {
                save("avatar_path", qur.getKey());
            }

            @Override
            public void fail(String msg) {
                toast(msg);
            }
        });
    }

    void clickLogout() {
        // Local user and bike records are deleted before the login screen opens. NEW_TASK with
        // CLEAR_TASK removes every other screen of the task, so back cannot return to them.
        UserBiz.deleteCurrentUser();
        BikeBiz.deleteCurrentBike();
        loggedOut = true;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        // After registering, leaving the profile any way but logout continues to the empty garage;
        // with isNew false this is a plain finish.
        if (isNew && !loggedOut) {
            startActivity(new Intent(this, EmptyGarageActivity.class));
        }
        super.finish();
    }
}
