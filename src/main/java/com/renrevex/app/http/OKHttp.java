/*
 * An empty class with no fields or methods.
 */
package com.renrevex.app.http;

public class OKHttp {
}
