/*
 * Wraps the loopj async HTTP library so callers can fetch bytes, text or JSON and post form or
 * multipart data by passing a URL, a callback object and optional Par key/value pairs. Each call
 * builds a fresh client through getClient, attaches headers, starts the request and returns an
 * HttpOperation that can cancel it. Relative URLs are joined to the main server path by fixUrl.
 * Requests to the app's own servers carry HMAC-SHA1 signed headers from createAuthHeaders, and
 * postToQi sends a single fixed token header instead. Library failure callbacks are converted into
 * calls to the JsonHttpResponse failure overloads, and the status code is turned into a localized
 * message.
 */
package com.renrevex.app.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrevex.app.APP;
import com.renrevex.app.R;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.config.S;
import com.renrevex.app.utils.ChannelUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient {

    private static Logger log = Logger.getLogger("HttpClient");

    /**
     * Holds the package versionCode as a string. getAppVersion fills it on first use, and it is
     * then reused in every signed header set.
     */
    private static String appVersion;

    /**
     * Asynchronous variant: it uses a blocking client only when the calling thread has no Looper.
     */
    public static HttpOperation getFile(Context context, String url, BinaryHttpResponseHandler handler) {
        return getFile(context, false, url, handler);
    }

    /**
     * The URL is not passed through fixUrl, so it must already be absolute. Signed headers are
     * added only when isOfficialURL accepts it, otherwise headers is null.
     */
    public static HttpOperation getFile(Context context, boolean sync, String url, BinaryHttpResponseHandler handler) {
        AsyncHttpClient client = getClient(sync);
        Header[] headers = createAuthHeaders(context, "GET", url);
        client.get(context, url, headers, null, handler);

        return new HttpOperation(client);
    }

    /**
     * The response body reaches the callback as raw text. On failure only the Throwable overload
     * is called, with no server code or localized message.
     */
    public static HttpOperation getString(Context context, String url, RequestParams requestParams, final StringHttpResponse response) {
        url = fixUrl(url);
        AsyncHttpClient client = getClient();
        // 60 * 1000 = 60000 ms, used for both the connect timeout and the overall timeout.
        client.setConnectTimeout(60 * 1000);
        client.setTimeout(60 * 1000);
        Header[] headers = createAuthHeaders(context, "GET", url);
        client.get(context, url, headers, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.onFailure(throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                response.onSuccess(responseString);
            }
        });

        return new HttpOperation(client);
    }

    public static HttpOperation getJson(final Context context, String url, final JsonHttpResponse response, Par... pars) {

        url = fixUrl(url);
        AsyncHttpClient client = getClient();
        // The header is set on this call's private client, so it only affects this one request.
        client.addHeader("Content-Type", "application/json");
        RequestParams requestParams = new RequestParams();
        if (pars != null && pars.length > 0) {
            for (Par par : pars) {
                requestParams.put(par.getKey(), par.getValue());
            }
        }

        Header[] headers = createAuthHeaders(context, "GET", url);
        client.get(context, url, headers, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                response.onFailure(throwable);
                if (errorResponse != null && errorResponse.has("code")) {
                    response.onFailure(throwable, errorResponse.optString("code"));
                } else {
                    response.onFailure(throwable, getErrorMsg(context, statusCode));
                }
                response.onFailure(throwable, statusCode, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.onFailure(throwable);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.has("code")) {
                        response.onFailure(throwable, jsonObject.getString("code"));
                    }
                    response.onFailure(throwable, statusCode, jsonObject);
                } catch (Exception e) {
                    log.error("访问URL失败:" + statusCode + " \n" + responseString);
                }
                response.onFailure(throwable, getErrorMsg(context, statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                response.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                response.onSuccess(jsonArray);
            }
        });

        return new HttpOperation(client);
    }

    /**
     * Same as the overload with sync false: non-blocking when the calling thread has a Looper.
     */
    public static HttpOperation post(final Context context, String url, final JsonHttpResponse response, Par... pars) {
        return post(context, false, url, response, pars);
    }

    public static HttpOperation postTo(final Context context, String url, final JsonHttpResponse response, Par... pars) {
        return postToQi(context, false, url, response, pars);
    }

    /**
     * When sync is true, or the thread has no Looper, a SyncHttpClient is used and the call blocks
     * until the handler has run.
     */
    public static HttpOperation post(final Context context, boolean sync, String url, final JsonHttpResponse response, Par... pars) {
        final String strUrl = fixUrl(url);
        AsyncHttpClient client = getClient(sync);
        client.setTimeout(20);
        RequestParams requestParams = new RequestParams();

        if (pars != null && pars.length > 0) {
            for (Par par : pars) {
                // File values go through the File overload so they are sent as multipart file
                // parts. Strings and Longs go through the generic put.
                if (par.getValue() instanceof File) {
                    try {
                        requestParams.put(par.getKey(), (File) par.getValue());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A missing file is reported with a null code, but the loop continues and
                        // the request is still sent without that part. The callback can therefore
                        // see this failure and a later success or failure.
                        response.onFailure(e, null);
                    }
                } else {
                    requestParams.put(par.getKey(), par.getValue());
                }
            }
        }

        // The signature is computed over the fixed URL's path, so a relative url is signed as the
        // full server path.
        Header[] headers = createAuthHeaders(context, "POST", strUrl);
        client.post(context, strUrl, headers, requestParams, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.onFailure(throwable);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.has("code")) {
                        response.onFailure(throwable, jsonObject.getString("code"));
                    }
                    response.onFailure(throwable, statusCode, jsonObject);
                } catch (Exception e) {
                    log.error("访问URL失败:" + statusCode + " \n" + responseString);
                }
                response.onFailure(throwable, getErrorMsg(context, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                response.onFailure(throwable);
                if (errorResponse != null && errorResponse.has("code")) {
                    response.onFailure(throwable, errorResponse.optString("code"));
                } else {
                    response.onFailure(throwable, getErrorMsg(context, statusCode));
                }
                response.onFailure(throwable, statusCode, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                response.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                response.onSuccess(jsonArray);
            }
        });
        return new HttpOperation(client);
    }


    /**
     * Differs from post in two ways: the URL is used as given, with no fixUrl, and the headers
     * come from createQiHeaders rather than the signed set.
     */
    public static HttpOperation postToQi(final Context context, boolean sync, String url, final JsonHttpResponse response, Par... pars) {
        AsyncHttpClient client = getClient(sync);
        client.setTimeout(20);
        RequestParams requestParams = new RequestParams();

        if (pars != null && pars.length > 0) {
            for (Par par : pars) {
                if (par.getValue() instanceof File) {
                    try {
                        requestParams.put(par.getKey(), (File) par.getValue());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        response.onFailure(e, null);
                    }
                } else {
                    requestParams.put(par.getKey(), par.getValue());
                }
            }
        }

        Header[] headers = createQiHeaders();
        client.post(context, url, headers, requestParams, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.onFailure(throwable);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.has("code")) {
                        response.onFailure(throwable, jsonObject.getString("code"));
                    }
                    response.onFailure(throwable, statusCode, jsonObject);
                } catch (Exception e) {
                    log.error("访问URL失败:" + statusCode + " \n" + responseString);
                }
                response.onFailure(throwable, getErrorMsg(context, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                response.onFailure(throwable);
                if (errorResponse != null && errorResponse.has("code")) {
                    response.onFailure(throwable, errorResponse.optString("code"));
                } else {
                    response.onFailure(throwable, getErrorMsg(context, statusCode));
                }
                response.onFailure(throwable, statusCode, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                response.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                response.onSuccess(jsonArray);
            }
        });
        return new HttpOperation(client);
    }

    /**
     * Signed headers for requests to the app's own servers; null for other hosts.
     */
    private static Header[] createAuthHeaders(Context context, String method, String url) {
        // The user token, version and seed are sent in clear alongside X-SIGN, so the server can
        // rebuild signData and compare signatures.
        if (isOfficialURL(url)) {
            // The current time in milliseconds makes each signature differ between requests.
            String seed = System.currentTimeMillis() + "";
            String appVersion = getAppVersion();
            String token = UserBiz.getCurrentUser().getToken();
            String key = UserBiz.getCurrentUser().getKey();
            URI uri = URI.create(url);
            // For example, token "t", version 42, seed 1000, a POST to ".../stage.api" gives
            // "t\n42\n1000\nPOST\n/stage.api". Only the path is signed, not the query string or
            // the body.
            String signData = new StringBuffer(UserBiz.getCurrentUser().getToken()).append("\n")
                    .append(getAppVersion()).append("\n")
                    .append(seed).append("\n")
                    .append(method.toUpperCase()).append("\n")
                    .append(uri.getPath()).toString();
            // The HMAC key is the app-wide key from getAppKey followed by the current user's own
            // key.
            String secret = getAppKey() + key;
            // Android Base64 without NO_WRAP ends its output with a line break. Removing it keeps
            // the header value on one line.
            String signature = hmac_sha1(signData, secret).replace("\n", "");
            // The catch covers URLEncoder.encode on the channel name. If it fails, the request is
            // sent without any auth headers.
            try {
                return new Header[]{
                        new BasicHeader("X-IR-USER-TOKEN", token),
                        new BasicHeader("X-SEED", seed),
                        new BasicHeader("X-APP-VERSION", appVersion),
                        new BasicHeader("X-SIGN", signature),
                        new BasicHeader("X-CHANNEL", URLEncoder.encode(ChannelUtils.getCurrentChannel(context), "UTF-8")),
                        new BasicHeader("Accept-Language", Locale.getDefault().toString() + ";q=1")};
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns one constant header with no user or time data, so every postToQi request carries the
     * same value.
     */
    private static Header[] createQiHeaders() {
        return new Header[]{
                new BasicHeader("X-Passport-Token", "PASSPORT_TOKEN_PLACEHOLDER")};
    }

    private static String getAppKey() {
        return "APP_KEY_PLACEHOLDER";
    }

    /**
     * Returns URL-safe Base64 ('-' and '_' instead of '+' and '/') of HMAC-SHA1 over the UTF-8
     * bytes of value. On any of the caught exceptions it logs and returns null.
     */
    private static String hmac_sha1(String value, String key) {
        try {
            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));

            // Convert raw bytes to URL-safe Base64
            return Base64.encodeToString(rawHmac, Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            log.error("", e);
        } catch (InvalidKeyException e) {
            log.error("", e);
        } catch (UnsupportedEncodingException e) {
            log.error("", e);
        }

        return null;
    }

    /**
     * Reads the version once from the application context, so the value stays fixed for the life
     * of the process.
     */
    private static String getAppVersion() {
        if (appVersion == null) {
            PackageInfo packageInfo = getPackageInfo(APP.getAppContext());
            appVersion = packageInfo.versionCode + "";
        }

        return appVersion;
    }

    /**
     * Returns null if the package manager lookup throws. The exception is only printed.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Gives callers a cancel handle. Each request method builds its own client, so cancelling
     * affects just the request that created this object.
     */
    public static class HttpOperation {
        private AsyncHttpClient client;

        private HttpOperation(AsyncHttpClient client) {
            this.client = client;
        }

        public void cancel() {
            // The true argument allows threads that are already running to be interrupted.
            this.client.cancelAllRequests(true);
        }
    }

    public static String fixUrl(String url) {
        if (!url.toLowerCase(Locale.CHINA).matches("^[a-z]{2,}://.*$")) {
            url = S.httpServerPath + url;
        }

        return url;
    }

    /**
     * A case-insensitive prefix test against the release and debug server bases, each in plain and
     * secure form. Only URLs that match get signed headers.
     */
    public static boolean isOfficialURL(String url) {
        url = url.toLowerCase(Locale.CHINA);
        return url.startsWith(S.httpServerPath.toLowerCase(Locale.CHINA)) ||
                url.startsWith(S.httpServerSecurePath.toLowerCase(Locale.CHINA))
                || url.startsWith(S.httpDebugServerPath.toLowerCase(Locale.CHINA)) ||
                url.startsWith(S.httpDebugServerSecurePath.toLowerCase(Locale.CHINA));
    }

    /**
     * Known codes map to their own string resources. Any other code gets the generic text followed
     * by the number, for example 404 gives the unknown-error text plus "404".
     */
    private static String getErrorMsg(Context context, int statusCode) {
        switch (statusCode) {
            case 0:
                return context.getString(R.string.http_error_0);
            case 400:
                return context.getString(R.string.http_error_400);
            case 401:
                return context.getString(R.string.http_error_401);
            case 500:
                return context.getString(R.string.http_error_500);
            case 503:
                return context.getString(R.string.http_error_503);
            default:
                return context.getString(R.string.http_error_unknow) + statusCode;
        }
    }

    private static AsyncHttpClient getClient() {
        return getClient(false);
    }

    /**
     * The async client delivers callbacks through the calling thread's Looper. A thread without
     * one, such as a plain worker thread, gets the blocking client, whose callbacks run on that
     * same thread.
     */
    private static AsyncHttpClient getClient(boolean sync) {
        if (sync || Looper.myLooper() == null) {
            return new SyncHttpClient();
        }
        return new AsyncHttpClient();
    }
}
