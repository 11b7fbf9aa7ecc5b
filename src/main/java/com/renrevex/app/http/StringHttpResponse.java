/*
 * Callback base for text responses from HttpClient.getString. All of its methods are empty
 * defaults.
 */
package com.renrevex.app.http;

public abstract class StringHttpResponse {
    public void onSuccess(String s){}

    @Deprecated
    public void onFailure(Throwable error){}

    /* 服务器返回失败(服务器自定义code) */
    public void onFailure(Throwable error, String code){}
}
