/*
 * Registers a new account by email, nickname and password, then signs the user in with the
 * returned ticket. onClick checks the form in a fixed order and shows the first problem, either as
 * a toast or in the password-error line. doRegister posts the form; on success it reads a nested
 * ticket object and fetches the user's info with Retrofit. A successful fetch stores the user,
 * loads the current bike and closes the screen with RESULT_OK. One progress dialog spans both
 * network steps and is dismissed on every exit path.
 */
package com.renrevex.app.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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

import java.util.regex.Pattern;

import li.xiangyang.android.midialog.ProgressDialog;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity {

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.ed_phone)
    EditText edEmail;
    @BindView(R.id.ed_name)
    EditText edName;
    @BindView(R.id.ed_new_psw)
    EditText edNewPsw;
    @BindView(R.id.ed_check_psw)
    EditText edCheckPsw;
    @BindView(R.id.tv_psw_error)
    TextView tvPswError;
    private Logger log = Logger.getLogger(RegisterActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        initNav();


        // Editing the confirm-password field hides any error shown by the last submit.
        edCheckPsw.addTextChangedListener(textwatch);
    }

    private void initNav() {
        tvTitle.setText(getString(R.string.signup));
    }

    private void doRegister(String email, String psw, String name) {
        // The same dialog stays open across the registration post and the follow-up info request.
        // Each failure branch and the final success dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.progressing));
        dialog.show();
        JsonHttpResponse resp = new JsonHttpResponse() {

            @Override
            public void onFailure(Throwable error, String msg) {
                super.onFailure(error, msg);
                dialog.dismiss();
                // Known server error texts are mapped to localized strings; any other message is
                // shown exactly as the server sent it.
                if ("该昵称已经被使用".equals(msg)) {
                    toast(getString(R.string.nickname_taken));
                } else if ("该邮箱已经注册,请直接登录".equals(msg)) {
                    toast(getString(R.string.email_registered));
                } else if ("昵称格式错误,可包含:字母、数字、汉字、-、_，汉字长度：2-10，其他：4-20".equals(msg)) {
                    toast(getString(R.string.nickname_format));
                } else
                    toast(msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                Log.i("success", "register response received");
                try {
                    // The "ticket" value is itself a JSON string, so it is parsed a second time to
                    // reach the id and ticket fields.
                    JSONObject jObj = new JSONObject(response.toString());
                    String TicketString = jObj.getString("ticket");
                    final JSONObject jsonObject = new JSONObject(TicketString);
                    // optString returns an empty string when a key is missing, so the info request
                    // is still sent and fails on the server side, not here.
                    getLoginInfo(jsonObject.optString("id"), jsonObject.optString("ticket"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    toast(getString(R.string.fail));
                }
            }

            private void getLoginInfo(String uid, String ticket) {
                Call<LoginUser> call = RetrofitHttp.getService(UserService.class).getInfo(uid, ticket);
                call.enqueue(new Callback<LoginUser>() {
                    @Override
                    public void onResponse(Call<LoginUser> call, Response<LoginUser> response) {
                        // Error text starts with this prefix and later has the server's message or
                        // the HTTP status code appended.
                        String message = RegisterActivity.this.getString(R.string.signup_fail_with_error);
                        if (response.isSuccessful() && response.body() != null) {
                            LoginUser body = response.body();
                            dialog.dismiss();
                            RegisterActivity.this.toast(RegisterActivity.this.getString(R.string.success));
                            // The stored user is updated before the bike lookup runs, so that
                            // lookup sees the new account.
                            UserBiz.updateDbUser(body);
                            BikeBiz.getCurrentBike();
                            // Tells the caller that registration succeeded.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            String errorBody = null;
                            try {
                                // The error body is read as JSON with a "message" field. If it is
                                // missing or is not JSON, the catch block appends the status code
                                // instead, so a plain-text 500 reply shows the prefix followed by
                                // "500".
                                errorBody = response.errorBody().string();
                                JSONObject jsonObject = new JSONObject(errorBody);
                                String msg = jsonObject.getString("message");
                                message += msg;
                            } catch (Exception e) {
                                RegisterActivity.this.log.error("注册失败:", e);
                                message += response.code();
                            }
                            Tool.toast(message);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<LoginUser> call, Throwable t) {
                        // On a network failure the dialog is closed and the network message shown.
                        Log.e("register", "-----onFailure-----");
                        dialog.dismiss();
                        Tool.toast(getString(R.string.fail_please_check_network));
                    }
                });
            }
        };
        // Only the registration path is fixed; the form values go as email, name and password
        // parameters.
        HttpClient.postTo(this, Constants.httpRegisterPath + "register/email", resp,
                new Par("email", email),
                new Par("name", name),
                new Par("password", psw));

    }

    @OnClick(R.id.btn_register)
    public void onClick() {
        // The email is checked against EMAIL_REGEX and sent as the email parameter.
        String email = edEmail.getText().toString();
        String name = edName.getText().toString();
        String newPsw = edNewPsw.getText().toString();
        String checkPsw = edCheckPsw.getText().toString();
        // Example: "a.b@x-y.com" matches, but "a@b" fails because the domain part needs at least
        // one dot-separated suffix.
        String EMAIL_REGEX = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEX);
        // An empty email or a blank nickname is reported with a toast; later problems are shown in
        // the password-error line.
        if (email.isEmpty()) {
            toast(getString(R.string.email_required));
            return;
        }
        if (name.trim().isEmpty()) {
            toast(getString(R.string.nickname_required));
            return;
        }
        if (email.isEmpty()) {
            tvPswError.setVisibility(View.VISIBLE);
            tvPswError.setText(getString(R.string.email_required));
            return;
        }

        if (!EMAIL_PATTERN.matcher(email).matches()) {
            tvPswError.setVisibility(View.VISIBLE);
            tvPswError.setText(getString(R.string.wrong_email_address_format));
            return;
        }
        // An empty password field reuses the mismatch message rather than having its own.
        if (newPsw.isEmpty() || checkPsw.isEmpty()) {
            tvPswError.setVisibility(View.VISIBLE);
            tvPswError.setText(getString(R.string.password_not_match));
            return;
        }
        if (!newPsw.equals(checkPsw)) {
            tvPswError.setVisibility(View.VISIBLE);
            tvPswError.setText(getString(R.string.password_not_match));
            return;
        }
        // Length is checked only after the two entries match, so a short mismatched pair reports
        // the mismatch first.
        if (newPsw.length() < 6) {
            tvPswError.setVisibility(View.VISIBLE);
            tvPswError.setText(getString(R.string.password_format));
            return;
        }
        tvPswError.setVisibility(View.INVISIBLE);
        // Here checkPsw equals newPsw, so either value could be sent.
        doRegister(email, checkPsw, name);


    }

    private TextWatcher textwatch = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            tvPswError.setVisibility(View.INVISIBLE);
        }

    };


}
