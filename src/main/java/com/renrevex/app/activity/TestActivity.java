/*
 * Shows a test screen that loads a remote image into an ImageView and, on a click, runs an RxJava
 * chain that signs in through the Xiaomi OAuth library, then reads the user profile and the open
 * id. Each stage writes what it learns into the shared miUser, which the next stage reads, so the
 * stages must run in order. A failure in one stage is handed on as an Exception that makes the
 * next stage emit onError without calling the API.
 */
package com.renrevex.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.selrerix.helper.activity.ContentView;
import com.squareup.picasso.Picasso;
import com.renrevex.app.R;
import com.renrevex.app.module.MiUser;
import com.renrevex.app.view.TestView;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.util.Date;

import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@ContentView(R.layout.activity_test)
public class TestActivity extends Activity {

    @BindView(R.id.mTestView)
    TestView mTestView;

    @BindView(R.id.iv)
    ImageView iv;
    private Long appId = 0L;
    private String redirectUri = "http://vendor.example/open/user/xiaomi";

    /**
     * Shared state for the chain in miOauth: written on the background thread by each stage in
     * turn. The profile and open id calls read the token, mac key and algorithm stored here.
     */
    MiUser miUser = new MiUser();


    String tag = "TextActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Binding must come after setContentView, because the views it looks up exist only once
        // the layout is inflated.
        ButterKnife.bind(this);
        afterCreate(savedInstanceState);

    }

    public void afterCreate(Bundle state) {
        Picasso.with(this).load("http://image.vendor.example/357515-live-1454602036.0130-2086821139").into(iv);
    }

    /**
     * Each click subscribes again, so the whole sign-in and both API calls run again from the
     * start.
     */
    public void OnClickAnim(View view) {

        miOauth();

    }

    /**
     * Cold observable: nothing happens until it is subscribed, and appId and redirectUri are read
     * at that time. The result is handed on through onNext, and any exception from getResult goes
     * to onError.
     */
    public Observable<XiaomiOAuthResults> getOAuth = Observable.create(new Observable.OnSubscribe<XiaomiOAuthResults>(){
        @Override
        public void call(Subscriber<? super XiaomiOAuthResults> subscriber) {
            XiaomiOAuthResults result;
            XiaomiOAuthFuture<XiaomiOAuthResults> future =new XiaomiOAuthorize()
                    .setAppId(appId)
                    .setRedirectUrl(redirectUri)
                    .setKeepCookies(true)
                    .startGetAccessToken(TestActivity.this);
            try {
                result = future.getResult();
                subscriber.onNext(result);
            } catch (Exception e){subscriber.onError(e);}

        }
    });

    /**
     * When e is non-null, the observable emits only that error and never calls the API. Otherwise
     * it calls the profile endpoint with the token fields stored in miUser and emits the raw
     * response text.
     */
    private Observable<String> getOPEN_API_PATH_PROFILE(Exception e) {
        return Observable.create(new Observable.OnSubscribe<String>(){
            @Override
            public void call(Subscriber<? super String> subscriber) {
                if (e !=null) {
                    subscriber.onError(e);
                    return;
                }
                String result;
                XiaomiOAuthFuture<String> future =new XiaomiOAuthorize().callOpenApi(TestActivity.this,
                        appId, "/user/profile",
                        miUser.accessToken, miUser.macKey, miUser.macAlgorithm);
                try {
                    result = future.getResult();
                    subscriber.onNext(result);
                } catch (Exception e){subscriber.onError(e);}
            }
        });
    }
    /**
     * Same pattern as the profile call, for the open id endpoint: a non-null e is passed straight
     * to onError.
     */
    private Observable<String> getOPEN_API_PATH_OPEN_ID(Exception e) {
        return Observable.create(new Observable.OnSubscribe<String>(){


            @Override
            public void call(Subscriber<? super String> subscriber) {
                if (e != null) {
                    subscriber.onError(e);
                    return;
                }
                String result;
                XiaomiOAuthFuture<String> future =new XiaomiOAuthorize().callOpenApi(TestActivity.this,
                        appId, "/user/openidV2",
                        miUser.accessToken, miUser.macKey, miUser.macAlgorithm);

                try {
                    result = future.getResult();
                    subscriber.onNext(result);
                } catch (Exception e){subscriber.onError(e);}
            }
        });
    }

    // Signs in with Xiaomi, then loads the profile and finally the open id.
    private void miOauth(){
        getOAuth.flatMap(new Func1<XiaomiOAuthResults, Observable<String>>() {
            @Override
            public Observable<String> call(XiaomiOAuthResults xiaomiOAuthResults) {
                // A failed sign-in turns into an error that the profile observable emits, so the
                // later stages are skipped and the Observer's onError is reached.
                if (xiaomiOAuthResults.hasError()) {
                    int errorCode = xiaomiOAuthResults.getErrorCode();
                    String errorMessage = xiaomiOAuthResults.getErrorMessage();
                    return getOPEN_API_PATH_PROFILE(new Exception());
                }

                miUser.accessToken = xiaomiOAuthResults.getAccessToken();
                miUser.macKey = xiaomiOAuthResults.getMacKey();
                miUser.macAlgorithm = xiaomiOAuthResults.getMacAlgorithm();
                // Adds the lifetime in seconds, converted to milliseconds, to the current time.
                // For example, expiresIn "3600" gives now plus 3,600,000 ms. A non-numeric value
                // makes parseLong throw, and flatMap routes that throw to onError.
                miUser.expiresTime = new Date().getTime() + Long.parseLong(xiaomiOAuthResults.getExpiresIn())*1000;
                return getOPEN_API_PATH_PROFILE(null);
            }
        }).flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String s) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                }catch (Exception e){}
                // optString gives an empty string when "result" is missing, so bad JSON, a missing
                // field and any other value all take the error route.
                if (jsonObject == null || !"ok".equals(jsonObject.optString("result"))) {
                    return  getOPEN_API_PATH_OPEN_ID( new Exception());
                }
                JSONObject data = jsonObject.optJSONObject("data");
                if(data.has("userId")) {
                    miUser.nickname = data.optString("miliaoNick");
                    miUser.miid = data.optString("userId");
                    miUser.avator = data.optString("miliaoIcon_orig");
                } else return  getOPEN_API_PATH_OPEN_ID( new Exception());
                return getOPEN_API_PATH_OPEN_ID( null);
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(new Observer<String>(){

            @Override
            public void onNext(String s) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                }catch (Exception e){return;}
                if("ok".equals(jsonObject.optString("result"))){
                    JSONObject data =jsonObject.optJSONObject("data");
                    if (data.has("openId")) miUser.openId = data.optString("openId");
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }


}
