// Stand-in for the Qiniu 6.x Android SDK (not served): the upload callback, called on the main thread.
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {

	/** The upload server's JSON answer (the token's returnBody). */
	public abstract void onSuccess(JSONObject obj);

	public abstract void onFailure(Exception ex);
}
