// Stand-in for the Xiaomi account OAuth SDK (sign-in service): signs in the local account below and answers its open API calls, without network.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiOAuthorize {

	/** The account the user signs in with. */
	public static class LocalAccount {
		public final String userId;
		public final String openId;
		public final String nickname;
		public final String avatarUrl;

		public LocalAccount(String userId, String openId, String nickname, String avatarUrl) {
			this.userId = userId;
			this.openId = openId;
			this.nickname = nickname;
			this.avatarUrl = avatarUrl;
		}
	}

	/** Settable (e.g. to an account no app user is linked to); null means the user cancels sign-in. */
	public static LocalAccount localAccount = new LocalAccount("1000001", "mi-open-id-1", "Mi User",
			"http://avatar.example/mi/1000001.jpg");

	static final String EXPIRES_IN = "7776000";
	static final String MAC_ALGORITHM = "HmacSha1";

	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, Grant> grants = new HashMap<String, Grant>();
	private static int signIns;

	private static class Grant {
		LocalAccount account;
		long appId;
		String macKey;
		long expiresAt;
	}

	private long appId;
	private String redirectUrl;

	public XiaomiOAuthorize setAppId(long appId) {
		this.appId = appId;
		return this;
	}

	public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
		return this;
	}

	/** Cookies are not kept by this stand-in; every sign-in uses localAccount. */
	public XiaomiOAuthorize setKeepCookies(boolean keepCookies) {
		return this;
	}

	/**
	 * Signs localAccount in for appId and issues a token "mi-at-<userId>-<n>-<16 hex>" with a fresh
	 * MAC key. Without a redirect URL the result carries an error.
	 */
	public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
		LocalAccount account = localAccount;
		if (account == null)
			return new DoneFuture<XiaomiOAuthResults>(null, new OperationCanceledException("user canceled"));
		if (redirectUrl == null || redirectUrl.length() == 0)
			return new DoneFuture<XiaomiOAuthResults>(new XiaomiOAuthResults(96007, "redirect_uri is missing"), null);
		Grant grant = new Grant();
		grant.account = account;
		grant.appId = appId;
		grant.macKey = hex(16);
		grant.expiresAt = System.currentTimeMillis() + Long.parseLong(EXPIRES_IN) * 1000;
		String token;
		synchronized (grants) {
			token = "mi-at-" + account.userId + "-" + (++signIns) + "-" + hex(8);
			grants.put(token, grant);
		}
		return new DoneFuture<XiaomiOAuthResults>(
				new XiaomiOAuthResults(token, EXPIRES_IN, grant.macKey, MAC_ALGORITHM), null);
	}

	/**
	 * Answers "/user/profile" and "/user/openidV2" for the account the token was issued to, as
	 * {"result","code","description","data"} JSON text. A token unknown, expired, issued to another
	 * app or with another MAC key gets result "error".
	 */
	public XiaomiOAuthFuture<String> callOpenApi(Context context, long appId, String path,
			String accessToken, String macKey, String macAlgorithm) {
		Grant grant;
		synchronized (grants) {
			grant = grants.get(accessToken);
		}
		try {
			if (grant == null || grant.appId != appId || !grant.macKey.equals(macKey)
					|| !MAC_ALGORITHM.equals(macAlgorithm))
				return answer(error(96008, "invalid token"));
			if (System.currentTimeMillis() > grant.expiresAt)
				return answer(error(96009, "token expired"));
			JSONObject data = new JSONObject();
			if ("/user/profile".equals(path)) {
				data.put("userId", grant.account.userId);
				data.put("miliaoNick", grant.account.nickname);
				data.put("miliaoIcon", grant.account.avatarUrl);
				data.put("miliaoIcon_orig", grant.account.avatarUrl);
			} else if ("/user/openidV2".equals(path)) {
				data.put("openId", grant.account.openId);
			} else {
				return answer(error(96001, "unknown api " + path));
			}
			JSONObject o = new JSONObject();
			o.put("result", "ok");
			o.put("code", 0);
			o.put("description", "success");
			o.put("data", data);
			return answer(o);
		} catch (JSONException e) {
			return new DoneFuture<String>(null, new XMAuthericationException(e.toString()));
		}
	}

	private static JSONObject error(int code, String description) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("result", "error");
		o.put("code", code);
		o.put("description", description);
		return o;
	}

	private static XiaomiOAuthFuture<String> answer(JSONObject o) {
		return new DoneFuture<String>(o.toString(), null);
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** A future whose answer is already known: the value, or the exception getResult throws. */
	private static class DoneFuture<V> implements XiaomiOAuthFuture<V> {
		private final V value;
		private final Exception failure;

		DoneFuture(V value, Exception failure) {
			this.value = value;
			this.failure = failure;
		}

		@Override
		public V getResult() throws OperationCanceledException, IOException, XMAuthericationException {
			if (failure instanceof OperationCanceledException)
				throw (OperationCanceledException) failure;
			if (failure instanceof IOException)
				throw (IOException) failure;
			if (failure instanceof XMAuthericationException)
				throw (XMAuthericationException) failure;
			return value;
		}
	}
}
