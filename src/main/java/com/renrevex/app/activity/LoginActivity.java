/*
 * Drives the sign-in screen through two paths, email/password and a third-party OAuth sign-in, and
 * both end by storing a user record and replacing this screen. The email path posts the
 * credentials, reads an id and ticket from the reply, then fetches the user profile with them. The
 * OAuth path gets a MiUser and exchanges it in loginQiji. After either path succeeds,
 * UserBiz.updateDbUser runs and BikeBiz.getCurrentBike picks the next screen. Each request shows a
 * ProgressDialog that its callbacks dismiss, and the view fields come from the ButterKnife binding
 * made in onCreate and released in onDestroy.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.selrerix.helper.Tool;
import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.config.Constants;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.http.RetrofitHttp;
import com.renrevex.app.http.UserService;
import com.renrevex.app.module.LoginUser;
import com.renrevex.app.module.MiOauth;
import com.renrevex.app.module.MiUser;

import java.util.HashMap;
import java.util.Map;

import li.xiangyang.android.midialog.ProgressDialog;
import li.xiangyang.android.touchable_controls.TouchableImageView;
import li.xiangyang.android.touchable_controls.TouchableTextView;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

  @BindView(R.id.btn_psw_eye) Button btnPswEye;
  @BindView(R.id.img_return) TouchableImageView imgReturn;
  @BindView(R.id.tv_title) TextView tvTitle;
  @BindView(R.id.username) EditText edEmail;
  @BindView(R.id.password) EditText edPassword;
  @BindView(R.id.tv_register) TouchableTextView tvRegister;
  @BindView(R.id.tv_mi) TouchableTextView tvMi;
  @BindView(R.id.login_forget) TouchableTextView loginForget;

  /**
   * Holds the binding from onCreate so onDestroy can release it; calling unbind a second time
   * throws.
   */
  private Unbinder unbinder;

  private Logger log = Logger.getLogger(LoginActivity.class);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    // Must follow setContentView, because the lookups search the content just inflated; initNav
    // then relies on the bound fields.
    unbinder = ButterKnife.bind(this);

    initNav();
  }

  private void initNav() {

    imgReturn.setVisibility(View.GONE);
    tvTitle.setText(getString(R.string.login));

    // setFlags replaces the paint's whole flag set with only the underline flag rather than adding
    // to it.
    loginForget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    tvMi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
  }

  /**
   * Exchanges the OAuth profile for an app account: each MiUser field is sent as a string
   * parameter, expiresTime through string concatenation, and snsType names the provider.
   */
  private void loginQiji(MiUser miUser, String snsType) {

    final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.signing_in));
    dialog.show();

    HashMap<String, String> parMap = new HashMap<>();

    parMap.put("sns_type", snsType);
    parMap.put("sns_id", miUser.miid);
    parMap.put("sns_open_id", miUser.openId);
    parMap.put("sns_token", miUser.accessToken);
    parMap.put("sns_expires_time", miUser.expiresTime+"");
    parMap.put("sns_name", miUser.nickname);
    parMap.put("sns_mac", miUser.macKey);
    parMap.put("sns_avatar", miUser.avator);

    RetrofitHttp.getService(UserService.class)
        .login(parMap)
        .enqueue(new Callback<LoginUser>() {
          @Override public void onResponse(Call<LoginUser> call, Response<LoginUser> response) {

            // Needs a 2xx reply with a body; isConnected then decides whether the OAuth account is
            // linked to an app account, and only then is the user stored and this screen closed.
            if (response.isSuccessful() && response.body() != null) {
              LoginUser loginUser = response.body();
              if (loginUser.isConnected()) {
                UserBiz.updateDbUser(loginUser);
                // With no current bike the user lands on the empty-garage screen, otherwise on
                // home.
                if (BikeBiz.getCurrentBike() == null) {
                  startActivity(new Intent(LoginActivity.this, EmptyGarageActivity.class));
                } else {
                  startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                }
                finish();
              } else {
                Tool.toast("此用户尚未注册骑记帐号");
              }
            } else {
              String failMsg;
              // The server's error JSON is expected to carry a message. Any failure here, such as
              // a null error body, non-JSON text or a missing key, falls back to the localized
              // prefix plus the HTTP status, so a 500 reply shows the prefix followed by 500.
              try {
                String errorResult = response.errorBody().string();
                JSONObject errorJson = new JSONObject(errorResult);
                failMsg = errorJson.getString("message");
              } catch (Exception e) {
                log.error("登录失败:", e);
                failMsg =getString(R.string.login_fail_with_error_code) + response.code();
              }

              Tool.toast(failMsg);
            }

            // Reached on every response branch, including after finish() on success.
            dialog.dismiss();
          }

          @Override public void onFailure(Call<LoginUser> call, Throwable t) {
            log.error("登录失败了", t);
            Tool.toast(getString(R.string.fail_please_check_network));
            dialog.dismiss();
          }
        });
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    unbinder.unbind();
  }

  @OnClick({ R.id.tv_register, R.id.btn_psw_eye, R.id.tv_login, R.id.tv_mi, R.id.login_forget })
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tv_register:
        // Request code 0 is not checked in onActivityResult; any RESULT_OK return leads to the
        // settings screen.
        startActivityForResult(new Intent(this, RegisterActivity.class), 0);
        break;
      case R.id.btn_psw_eye:
        // Only the exact TEXT|PASSWORD combination counts as hidden. The visible state sets the
        // visible-password variation without the text class, so the next click takes the else
        // branch and restores masking.
        if (edPassword.getInputType() == (InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
          btnPswEye.setBackgroundResource(R.drawable.icon_eye_open);
          edPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
          btnPswEye.setBackgroundResource(R.drawable.icon_eye_close);
          edPassword.setInputType(
              InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Puts the cursor after the last character so typing resumes at the end after the input
        // type changes.
        edPassword.setSelection(edPassword.getText().toString().length());

        break;
      case R.id.tv_login:

        QiLogin();

        break;
      case R.id.tv_mi:
        miLogin();
        break;
      case R.id.login_forget:
        startActivity(new Intent(this, FindPswActivity.class));
        break;
    }
  }

  private void QiLogin() {
    final String email = edEmail.getText().toString();
    final String password = edPassword.getText().toString();
    // The blank checks use trimmed text, yet the untrimmed strings are what get sent.
    if (email.trim().isEmpty()) {
      toast(getString(R.string.email_required));
      return;
    }
    if (password.trim().isEmpty()) {
      toast(getString(R.string.input_your_password));
      return;
    }
    final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.signing_in));
    dialog.show();

    // The for_ticket flag goes along with the credentials; onSuccess expects a ticket field in the
    // reply.
    Par forTicket = new Par("for_ticket", "1");
    Par parUsername = new Par("email", email);
    Par parPassword = new Par("password", password);

    HttpClient.postTo(this, Constants.httpRegisterPath + "login/email", new JsonHttpResponse() {
      @Override public void onSuccess(JSONObject j) {
        super.onSuccess(j);

        try {
          // the "ticket" field holds a JSON string with the user id and ticket
          String resultString = new JSONObject(j.toString()).getString("ticket");
          JSONObject resultJson = new JSONObject(resultString);
          // optString does not throw when a key is missing, so the profile request still goes out.
          getLoginInfo(resultJson.optString("id"), resultJson.optString("ticket"));
        } catch (JSONException e) {
          e.printStackTrace();
          dialog.dismiss();
          toast(getString(R.string.fail));
        }
      }

      // Shares the dialog opened in QiLogin; once the ticket is read, it is dismissed only when
      // this second request ends.
      private void getLoginInfo(String biuId,String qijiTicket) {


        RetrofitHttp.getService(UserService.class)
                .getInfo(biuId,qijiTicket)
                .enqueue(new Callback<LoginUser>() {
                  @Override public void onResponse(Call<LoginUser> call, Response<LoginUser> response) {

                    // Same success routing as loginQiji, but without an isConnected check.
                    if (response.isSuccessful() && response.body() != null) {
                      UserBiz.updateDbUser(response.body());
                      if (BikeBiz.getCurrentBike() == null) {
                        startActivity(new Intent(LoginActivity.this, EmptyGarageActivity.class));
                      } else {
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                      }
                      finish();
                    } else {
                      String failMsg;
                      try {
                        String errorResult = response.errorBody().string();
                        JSONObject errorJson = new JSONObject(errorResult);
                        failMsg = errorJson.getString("message");
                      } catch (Exception e) {
                        log.error("登录失败:",e);
                        failMsg = getString(R.string.login_fail_with_error_code) + response.code();
                      }
                      Tool.toast(failMsg);
                    }
                    dialog.dismiss();
                  }

                  @Override public void onFailure(Call<LoginUser> call, Throwable t) {
                    Log.e("失败","-----onFailure-----");
                    dialog.dismiss();
                    Tool.toast(getString(R.string.fail_please_check_network));
                  }
                });
      }

      // Two specific server messages are mapped to localized strings; any other message text is
      // shown unchanged.
      @Override public void onFailure(Throwable throwable, String s) {
        dialog.dismiss();
        if ("密码有误".equals(s)) {
          toast(getString(R.string.wrong_password));
        } else if ("账号不存在".equals(s)) {
          toast(getString(R.string.email_not_registered));
        } else {
          toast(s);
        }
      }
    }, forTicket, parUsername, parPassword);
  }

  /**
   * Covers only the OAuth round trip: its dialog is closed before loginQiji opens its own for the
   * app-side exchange.
   */
  private void miLogin() {

    final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.signing_in));
    dialog.show();
    MiOauth miOauth = new MiOauth(Constants.MiOauthAppId, "http://app-site.example/login/oauth");
    miOauth.loginWithXiaomi(this, new MiOauth.OnMiAuthListen() {
      @Override public void onSuccess(final MiUser userDatas) {
        // The listener is not assumed to run on the main thread, so the dialog and UI work are
        // posted there.
        runOnUiThread(new Runnable() {
          @Override public void run() {
            dialog.dismiss();
            loginQiji(userDatas,"xiaomi");
          }
        });
      }

      // A failed OAuth only closes the dialog; no message is shown.
      @Override public void onFailed(Exception e) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            dialog.dismiss();
          }
        });
      }
    });
  }

  /**
   * Only the register screen is started for a result here. On RESULT_OK a new user is sent to
   * settings flagged isNew and this screen closes; other result codes leave it open.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      Intent intent = new Intent(this, UserSettingActivity.class);
      intent.putExtra("isNew", true);
      startActivity(intent);
      finish();
    }
  }
}
