/*
 * Signs a user in through the account OAuth SDK in three chained asynchronous steps and reports
 * the result to one listener. loginWithXiaomi requests an access token. waitAndShowFutureResult
 * waits on each SDK future on a background thread and then decides on the main thread which call
 * comes next: the token leads to a profile call, and the profile leads to an open-id call. The
 * same miUser object gathers fields at every step and is handed to onSuccess once the open id
 * arrives. Any error goes to onFailed.
 */
package com.renrevex.app.module;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.AsyncTask;

import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class MiOauth {

    /**
     * Set on each login and reused by the later open API calls, which need an Activity.
     */
    private Activity mContext;

    private Long appId = 0L;
    private String redirectUri="http://redirect.example/open/user/xiaomi";
    /**
     * Replaced on every login; each success or failure callback checks it for null before calling
     * it.
     */
    OnMiAuthListen mOnMiAuthListen;
    /**
     * One instance per MiOauth that each step fills in. A later login on the same object
     * overwrites the fields of this same instance.
     */
    MiUser miUser= new MiUser();

    public MiOauth(Long appId, String redirectUri) {
        this.redirectUri = redirectUri;
        this.appId = appId;
    }


    /**
     * onFailed covers token errors, non-"ok" API replies, JSON parse errors and exceptions thrown
     * while waiting; onSuccess fires only after the open id is known.
     */
    public interface OnMiAuthListen{

        void onFailed(Exception exception);

        void onSuccess(MiUser user);
    }

    public void loginWithXiaomi(Activity context,OnMiAuthListen onMiAuthListen) {
        mOnMiAuthListen = onMiAuthListen;
        mContext = context;
        // Only starts authorization; the returned future is resolved off the main thread by
        // waitAndShowFutureResult.
        XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize().setAppId(appId)
                .setRedirectUrl(redirectUri)
                .setKeepCookies(true)
                .startGetAccessToken(context);
        waitAndShowFutureResult(future);
    }


    /**
     * Generic over V so the same task handles the token future (XiaomiOAuthResults) and the API
     * futures (String); onPostExecute picks the branch by the result's runtime type and may call
     * this method again for the next step.
     */
    private <V> void waitAndShowFutureResult(final XiaomiOAuthFuture<V> future) {
        new AsyncTask<Void, Void, V>() {
            // Carries an exception from the worker thread to onPostExecute, where a null result is
            // reported through it.
            Exception e;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    // getResult blocks until the SDK finishes, which is why it runs in
                    // doInBackground; any of the three caught exceptions leaves result null.
                    result = future.getResult();
                } catch (IOException e) {
                    this.e = e;
                } catch (OperationCanceledException e) {
                    this.e = e;
                } catch (XMAuthericationException e) {
                    this.e = e;
                }
                // A caught exception is reported once, by onPostExecute on the main thread.
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        XiaomiOAuthResults results = (XiaomiOAuthResults) result;
                        // Reported as "code:message" built from the SDK result.
                        if (results.hasError()) {
                            showError(new Exception(results.getErrorCode() + ":" + results.getErrorMessage()));
                        } else {
                            miUser.accessToken = results.getAccessToken();
                            miUser.macKey = results.getMacKey();
                            miUser.macAlgorithm = results.getMacAlgorithm();
                            // expiresIn is in seconds and the stored value is an absolute time in
                            // milliseconds, e.g. now + "7200" * 1000 = now + 7,200,000 ms. A
                            // non-numeric value throws here.
                            miUser.expiresTime = new Date().getTime() + Long.parseLong(results.getExpiresIn())*1000;
                            // Step two runs only after the token, key and algorithm above are
                            // stored, because the call signs its request with them.
                            XiaomiOAuthFuture<String> future = new XiaomiOAuthorize().callOpenApi(mContext, appId, "/user/profile", miUser.accessToken, miUser.macKey, miUser.macAlgorithm);
                            waitAndShowFutureResult(future);
                        }
                    } else if(result instanceof String){
                        JSONObject o;
                        try {
                             o = new JSONObject((String) result);
                        }catch (Exception parseError){
                            showError(parseError);
                            return;
                        }

                        // Both API replies share one envelope: "result" must equal "ok"; any other
                        // value is reported as "result:description".
                        String code = o.optString("result");
                        if("ok".equals(code)){
                            JSONObject data = o.optJSONObject("data");
                            // The reply that carries openId ends the chain; the one with userId is
                            // the profile reply and triggers the final call.
                            if(data.has("openId")){
                                miUser.openId = data.optString("openId");
                                if(mOnMiAuthListen!=null) mOnMiAuthListen.onSuccess(miUser);
                            }else if(data.has("userId")){
                                miUser.nickname = data.optString("miliaoNick");
                                miUser.miid = data.optString("userId");
                                miUser.avator = data.optString("miliaoIcon_orig");
                                // Step three reuses the credentials from step one.
                                XiaomiOAuthFuture<String> future = new XiaomiOAuthorize().callOpenApi(mContext, appId, "/user/openidV2", miUser.accessToken, miUser.macKey, miUser.macAlgorithm);
                                waitAndShowFutureResult(future);
                            }
                        }else{
                            showError(new Exception(code + ":" + o.optString("description")));
                        }


                    }
                } else {
                    // A null result with no captured exception still fails, using an exception
                    // with no message.
                    if (e != null) {
                        showError(e);
                    } else {
                        showError(new Exception());
                    }
                }
            }
        }.execute();
    }

    /**
     * Prints the stack trace and forwards the exception to the listener when one is set.
     */
    private void showError(Exception e) {
        if(e!=null) e.printStackTrace();
        if(mOnMiAuthListen!=null) mOnMiAuthListen.onFailed(e);
    }

}
