// Stand-in for the Qiniu 6.x Android SDK (not served): optional upload settings (the app sets none).
package com.qiniu.io;

public class PutExtra {
}
