// Stand-in for the Xiaomi account OAuth SDK (sign-in service): the pending result of a sign-in or open API call.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {

	/** The result; OperationCanceledException when the user gave up the sign-in. */
	V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
