// Stand-in for the Qiniu 6.x Android SDK (not served): upload settings.
package com.qiniu.conf;

public class Conf {
	/** Form uploads are POSTed to this address as given; runs point it at the local server. */
	public static String UP_HOST = "http://upload.qiniu.com";
}
