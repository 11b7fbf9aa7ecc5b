/*
 * Reads the distribution channel name stored in the app's manifest metadata under a fixed key. It
 * also reports whether that name starts with the Google Play prefix, and missing metadata counts
 * as not.
 */
package com.renrevex.app.utils;

import android.content.Context;

public class ChannelUtils {
	private static final String METADATA_CHANNEL_NAME = "com.renrevex.app.channel_name";
	private static final String CHANNEL_GOOGLEPLAY = "GooglePlay";
	
	public static String getCurrentChannel(Context ctx) {
        return SystemUtils.getMetadataValue(ctx,
                METADATA_CHANNEL_NAME);
    }
	
	/**通过Google Play 进入的渠道**/
	public static boolean fromGooglePlayChannel(Context ctx) {
        String channel=getCurrentChannel(ctx);
        return channel!=null&&channel.startsWith(CHANNEL_GOOGLEPLAY);
    }
}
