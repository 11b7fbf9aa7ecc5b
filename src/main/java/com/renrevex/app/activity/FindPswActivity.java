/*
 * Reads the email field and rejects an empty value locally; otherwise it posts the email to the
 * passport's password/reset path while a progress dialog shows. Success closes the screen, and
 * failure keeps it open so the user can try again.
 */
package com.renrevex.app.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.renrevex.app.R;
import com.renrevex.app.config.Constants;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;

import li.xiangyang.android.midialog.ProgressDialog;

import org.json.JSONObject;

/**
 * Asks the passport to reset the password of an email account.
 */
public class FindPswActivity extends BaseActivity {
    private EditText edEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psw);
        edEmail = (EditText) findViewById(R.id.ed_email);
        findViewById(R.id.btn_reset).setOnClickListener(v -> resetPassword());
    }

    private void resetPassword() {
        // Trimmed, so input made only of spaces counts as empty and is not sent.
        String email = edEmail.getText().toString().trim();
        if (email.isEmpty()) {
            toast(getString(R.string.email_required));
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.submitting));
        dialog.show();
        // postTo is given the register base path joined with password/reset, not a relative api
        // path like the HttpClient.post calls in the other screens.
        HttpClient.postTo(this, Constants.httpRegisterPath + "password/reset", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject obj) {
                dialog.dismiss();
                toast(getString(R.string.reset_password_sent));
                finish();
            }

            @Override
            public void onFailure(Throwable error, String errMsg) {
                dialog.dismiss();
                toast(getString(R.string.fail) + ":" + errMsg);
            }
        }, new Par("email", email));
    }
}
