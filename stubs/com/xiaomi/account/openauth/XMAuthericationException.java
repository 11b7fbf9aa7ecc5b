// Stand-in for the Xiaomi account OAuth SDK (sign-in service): its failure exception.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMAuthericationException(String message) {
		super(message);
	}
}
