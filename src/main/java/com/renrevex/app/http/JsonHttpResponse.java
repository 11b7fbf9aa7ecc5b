/*
 * Callback base for JSON requests in HttpClient. Every method is an empty default, so subclasses
 * override only the success or failure forms they handle.
 */
package com.renrevex.app.http;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonHttpResponse {
    public void onSuccess(JSONObject obj){}

    public void onSuccess(JSONArray obj){}

    @Deprecated
    public void onFailure(Throwable error){}

    /* 服务器返回失败(服务器编码) */
    public void onFailure(Throwable error, String code){}

    /* 服务器返回失败(原始返回，包含code) */
    public void onFailure(Throwable error, int statusCode, JSONObject content){}
}
