/*
 * Uploads files or byte arrays to Qiniu storage and signs each upload token on the device. Every
 * public upload method picks a bucket and builds a put-policy JSON scoped to "bucket:key" with a
 * one-hour deadline and a returnBody template. It signs that policy with HMAC-SHA1 and passes the
 * token and data to IO.put. Results come back through UploadCallback. success receives a
 * QiniuUploadReturn built from the returned JSON, with frame-grab paths added for video. Token
 * failures are reported on the main thread, while upload results are reported from inside the IO
 * callback.
 */
package com.renrevex.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.qiniu.utils.InputStreamAt;
import com.renrevex.app.APP;
import com.renrevex.app.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class QiniuUtil {
	
	private static Logger log = Logger.getLogger(QiniuUtil.class);
	
	private static String APP_ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY";
	private static String APP_SECRET_KEY = "YOUR_QINIU_SECRET_KEY";
	
	/**
	 * Images and byte-array images go to UPLOAD_BUCKET, uploadFile goes to UPLOAD_MUSIC_BUCKET,
	 * and videos go to VIDEO_BUCKET.
	 */
	private static String UPLOAD_BUCKET = "miridingimages";
    
    private static String UPLOAD_MUSIC_BUCKET = "miridingfiles";

	private static String VIDEO_BUCKET = "miridingvideos";
	
	/**
	 * Uses the image policy, whose returnBody takes width and height from imageInfo.
	 */
	public static void uploadImage(Context ctx, String key,File file,UploadCallback callback){
		try {
			String uploadToken = generateNormalUploadToken(ctx, UPLOAD_BUCKET, key);
			upload(ctx, uploadToken, key, new InputStreamAt(file), callback);
		} catch (AuthException e) {
			log.error("生成UploadToken失败了", e);
            
            if (Looper.getMainLooper() == Looper.myLooper()) {  // 判断当前线程是否是主线程
                callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
            } else {
                // The callback is copied into a final local so the anonymous Runnable can capture
                // it.
                final UploadCallback ackback = callback;
                new Handler(Looper.getMainLooper()).post(new Runnable() {  // 通过主线程的消息队列调用UI线程
                    @Override
                    public void run() {
                        ackback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
                    }
                });
            }
		}
	}
    
    /**
     * Same flow as uploadImage, including the image-style token, but aimed at UPLOAD_MUSIC_BUCKET.
     */
    public static void uploadFile(Context ctx, String key,File file,UploadCallback callback){
		try {
			String uploadToken = generateNormalUploadToken(ctx, UPLOAD_MUSIC_BUCKET, key);
			upload(ctx, uploadToken, key, new InputStreamAt(file), callback);
		} catch (AuthException e) {
			log.error("生成UploadToken失败了", e);

            if (Looper.getMainLooper() == Looper.myLooper()) {  // 判断当前线程是否是主线程
                callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
            } else {
                final UploadCallback ackback = callback;
                new Handler(Looper.getMainLooper()).post(new Runnable() {  // 通过主线程的消息队列调用UI线程
                    @Override
                    public void run() {
                        ackback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
                    }
                });
            }
		}
	}
	
	/**
	 * Same as uploadImage, but the data is read from an in-memory array.
	 */
	public static void uploadImageWithBytes(Context ctx, String key,byte[] bytes,UploadCallback callback){
		try {
			String uploadToken = generateNormalUploadToken(ctx, UPLOAD_BUCKET, key);
			upload(ctx, uploadToken, key, new InputStreamAt(bytes), callback);
		} catch (AuthException e) {
			log.error("生成UploadToken失败了", e);

            if (Looper.getMainLooper() == Looper.myLooper()) {  // 判断当前线程是否是主线程
                callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
            } else {
                final UploadCallback ackback = callback;
                new Handler(Looper.getMainLooper()).post(new Runnable() {  // 通过主线程的消息队列调用UI线程
                    @Override
                    public void run() {
                        ackback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
                    }
                });
            }
		}
	}
	
	/**
	 * Uses the video policy, whose returnBody adds duration; onSuccess needs that field to build
	 * the screenshot paths.
	 */
	public static void uploadVideo(Context ctx, String key,File file,UploadCallback callback){
		try {
			String uploadToken = generateVideoUploadToken(ctx, VIDEO_BUCKET, key);
			upload(ctx, uploadToken, key, new InputStreamAt(file), callback);
		} catch (AuthException e) {
			log.error("生成UploadToken失败了", e);

            if (Looper.getMainLooper() == Looper.myLooper()) {  // 判断当前线程是否是主线程
                callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
            } else {
                final UploadCallback ackback = callback;
                new Handler(Looper.getMainLooper()).post(new Runnable() {  // 通过主线程的消息队列调用UI线程
                    @Override
                    public void run() {
                        ackback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
                    }
                });
            }
		}
	}
	
	/**
	 * Byte-array form of uploadVideo.
	 */
	public static void uploadVideoWithBytes(Context ctx, String key,byte[] bytes,UploadCallback callback){
		try {
			String uploadToken = generateVideoUploadToken(ctx, VIDEO_BUCKET, key);
			upload(ctx, uploadToken, key, new InputStreamAt(bytes), callback);
		} catch (AuthException e) {
			log.error("生成UploadToken失败了", e);

            if (Looper.getMainLooper() == Looper.myLooper()) {  // 判断当前线程是否是主线程
                callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
            } else {
                final UploadCallback ackback = callback;
                new Handler(Looper.getMainLooper()).post(new Runnable() {  // 通过主线程的消息队列调用UI线程
                    @Override
                    public void run() {
                        ackback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
                    }
                });
            }
		}
	}
	
	/**
	 * The key is final so the anonymous result handler can use it to build screenshot paths.
	 * Neither handler switches to the main thread before calling the callback.
	 */
	private static void upload(Context ctx,String uploadToken,final String key,InputStreamAt ioSrc,final UploadCallback callback){
		IO.put(uploadToken, key, ioSrc, new PutExtra(), new JSONObjectRet() {
            
            @Override
            public void onFailure(final Exception ex) {
                log.error("上传失败", ex);
                callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
            }
            
            @Override
            public void onSuccess(final JSONObject obj) {
                QiniuUploadReturn qur = new QiniuUploadReturn();
                try {
                	// optInt yields 0 for missing numbers, but getString("key") throws when the
                	// key is absent, which routes the upload to fail.
                	qur.setHeight(obj.optInt("height"));
                	qur.setWidth(obj.optInt("width"));
                	qur.setSize(obj.optInt("size"));
                	qur.setKey(obj.getString("key"));
                	// Only video tokens request duration. Its presence triggers three frame-grab
                	// query paths at offset 0: full size, 160 wide and 320 wide.
                	if (obj.has("duration")) {
						int width = qur.getWidth(); 
						int height = qur.getHeight();
	                	qur.setDuration(obj.getString("duration"));
	                	String screenshot_path = key+"?vframe/png/offset/0" +
	                			"/w/" + width + "/h/" + height + "/rotate/auto";
	                	qur.setScreenshot_path(screenshot_path);
	                	
	                	// The divisors cancel, so the height is the target width times height over
	                	// width. For 1280x720, widthconv is 320, heightconv is 180, and
	                	// 160/320*180 gives 90.
	                	float widthconv = width / 4f; 
						float heightconv = height / 4f;
	                	screenshot_path = key+"?vframe/png/offset/0" +
	                			"/w/" + 160 + "/h/" + (int)(160f/widthconv*heightconv) + "/rotate/auto";
	                	qur.setScreenshot_path_s(screenshot_path);
	                	
	                	float widthconv2 = width / 2f; 
						float heightconv2 = height / 2f;
	                	// Same 1280x720 example: 320/640*360 gives a height of 180.
	                	screenshot_path = key+"?vframe/png/offset/0" +
	                			"/w/" + 320 + "/h/" + (int)(320f/widthconv2*heightconv2) + "/rotate/auto";
	                	qur.setScreenshot_path_s2(screenshot_path);
					}
                	qur.setOrginalResponse(obj);
                	callback.success(qur);
                } catch (Exception e) {
                	e.printStackTrace();
                	callback.fail(APP.getAppContext().getResources().getString(R.string.QiniuUtil_1));
                }
                
            }
        });
	}
	
	/**
	 * Every failure path shown passes the same localized message from R.string.QiniuUtil_1.
	 */
	public static interface UploadCallback {
        void success(QiniuUploadReturn qur);
        
        void fail(String msg);
    }

	
	/**
	 * The deadline is current Unix seconds plus 3600; at 1,700,000,000 it becomes 1,700,003,600.
	 * Bucket and key are inserted into the JSON as they are. The escaped inner JSON in returnBody
	 * holds $(...) placeholders that the server fills in its response.
	 */
	public static String generateNormalUploadToken(Context ctx,String bucket,String key) throws AuthException {
        String putPolicy = "{\"scope\":\"" + bucket+":"+key + "\",\"deadline\":"
                + (System.currentTimeMillis()/1000 + 3600)+",\"returnBody\":\"" +
                "{\\\"size\\\":$(fsize),\\\"width\\\":$(imageInfo.width),\\\"height\\\":$(imageInfo.height),\\\"key\\\":$(key)}"+"\""
                +"}";
        return generateTokenWithPutPolicy(ctx, putPolicy);
    }
	
	/**
	 * Differs from the normal policy only in returnBody: width and height come from avinfo.video,
	 * and duration is added.
	 */
	public static String generateVideoUploadToken(Context ctx,String bucket,String key) throws AuthException {
        String putPolicy = "{\"scope\":\"" + bucket+":"+key + "\",\"deadline\":"
                + (System.currentTimeMillis()/1000 + 3600)+",\"returnBody\":\"" +
                "{\\\"size\\\":$(fsize),\\\"width\\\":$(avinfo.video.width),\\\"height\\\":$(avinfo.video.height),\\\"duration\\\":$(avinfo.format.duration),\\\"key\\\":$(key)}"+"\""
                +"}";
        return generateTokenWithPutPolicy(ctx, putPolicy);
    }
    
    // token layout: accessKey ':' 28-byte signature ':' encoded policy
    private static String generateTokenWithPutPolicy(Context ctx,String putPolicy)
            throws AuthException {
        // The HMAC is taken over the url-safe Base64 of the policy, not over the raw JSON. That
        // same encoded policy becomes the token's last segment.
        try {
            byte[] baseKey = APP_ACCESS_KEY.getBytes();
            byte[] secretKey = APP_SECRET_KEY.getBytes();
            byte[] baseSign = urlsafeEncodeBytes(putPolicy.getBytes());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
            byte[] signed = mac.doFinal(baseSign);
            byte[] cuttedSign = urlsafeEncodeBytes(signed);
            // HMAC-SHA1 yields 20 bytes, which encode to 28 padded characters. Two separators plus
            // 28 gives the extra 30 bytes.
            byte[] output = new byte[baseKey.length + 30 + baseSign.length];
            System.arraycopy(baseKey, 0, output, 0, baseKey.length);
            output[baseKey.length] = (byte) 58;
            System.arraycopy(cuttedSign, 0, output, baseKey.length + 1,
                    cuttedSign.length);
            // The second separator sits after the first separator and the 28 signature bytes, at
            // offset baseKey.length + 29.
            output[baseKey.length + 29] = (byte) 58;
            System.arraycopy(baseSign, 0, output,
                    baseKey.length + 30,
                    baseSign.length);
            return new String(output);
        } catch (Exception e) {
            // Any failure here, such as an unavailable algorithm or a rejected key, is wrapped so
            // the upload methods can turn it into callback.fail.
            throw new AuthException("Fail to sign with data!", e);
        }
    }
    
    public static class AuthException extends Exception {
        
        private static final long serialVersionUID = 1L;
        
        public AuthException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
    
    /**
     * The key has the form "type-owner-seconds-random". For example, type 1 and owner "a b" give
     * "1-a+b-1700000000.1230-12345". Locale.CHINA fixes '.' as the decimal point. A null owner
     * makes URLEncoder throw, and null is returned only when the UTF-8 encoding is reported
     * unsupported.
     */
    public static String generateUniqueKey(Integer type, String owner) {
      
      try {
        StringBuffer sb = new StringBuffer();
        sb.append(type+"").append("-");
        owner=URLEncoder.encode(owner, "utf-8");
        sb.append(owner).append("-");
        sb.append(String.format(Locale.CHINA, "%.4f", System.currentTimeMillis()/1000.0d)).append("-");
        sb.append(Math.abs(new Random().nextInt(Integer.MAX_VALUE)));
        return sb.toString();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      return null;
    }
    
	/**
	 * Input whose length is a multiple of 3 encodes without padding. Otherwise the output is
	 * brought up to a multiple of 4 with one or two '=' characters; for example, 26 bytes become
	 * 28.
	 */
	private static byte[] urlsafeEncodeBytes(byte[] src) {
	    if (src.length % 3 == 0) {
	        return encodeBase64Ex(src);
	    } else {
	        byte[] buff = encodeBase64Ex(src);
	        if (buff.length % 4 == 0) {
	            return buff;
	        }
	        byte[] newbuff = new byte[buff.length + 4 - buff.length % 4];
	        System.arraycopy(buff, 0, newbuff, 0, buff.length);
	        newbuff[buff.length] = '=';
	        if (newbuff.length - buff.length > 1) {
	            newbuff[buff.length + 1] = '=';
	        }
	        return newbuff;
	    }
	}
	
	/**
	 * NO_WRAP keeps line breaks out of the token. The loop makes sure only '-' and '_' appear in
	 * place of '+' and '/'.
	 */
	private static byte[] encodeBase64Ex(byte[] src) {
        byte[] buff = Base64.encode(src, Base64.URL_SAFE | Base64.NO_WRAP);
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] == '/') {
                buff[i] = '_';
            } else if (buff[i] == '+') {
                buff[i] = '-';
            }
        }
        return buff;
    }
	
	/**
	 * Only QiniuUtil can create these because the constructors are private. success defaults to
	 * true, and the String constructor sets it false and records the error. The screenshot fields
	 * stay null unless the response carried a duration.
	 */
	public static class QiniuUploadReturn{
		private String duration;
		private Integer size;
		private Integer width;
		private String key;
		private Integer height;
		private String screenshot_path;
		private String screenshot_path_s;
		private String screenshot_path_s2;
		private JSONObject orginalResponse;
		private boolean success = true;
		private String error;
		
		
		
		private QiniuUploadReturn() {
			super();
		}

		private QiniuUploadReturn(String error) {
			super();
			this.success = false;
			this.error = error;
		}

		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public Integer getSize() {
			return size;
		}
		public void setSize(Integer size) {
			this.size = size;
		}
		public Integer getWidth() {
			return width;
		}
		public void setWidth(Integer width) {
			this.width = width;
		}
		public Integer getHeight() {
			return height;
		}
		public void setHeight(Integer height) {
			this.height = height;
		}
		public boolean isSuccess() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
		public String getDuration() {
			return duration;
		}
		public void setDuration(String duration) {
			this.duration = duration;
		}
		public String getScreenshot_path() {
			return screenshot_path;
		}
		public void setScreenshot_path(String screenshot_path) {
			this.screenshot_path = screenshot_path;
		}
		public String getScreenshot_path_s() {
			return screenshot_path_s;
		}

		public void setScreenshot_path_s(String screenshot_path_s) {
			this.screenshot_path_s = screenshot_path_s;
		}

		public String getScreenshot_path_s2() {
			return screenshot_path_s2;
		}

		public void setScreenshot_path_s2(String screenshot_path_s2) {
			this.screenshot_path_s2 = screenshot_path_s2;
		}

		public JSONObject getOrginalResponse() {
			return orginalResponse;
		}

		public void setOrginalResponse(JSONObject orginalResponse) {
			this.orginalResponse = orginalResponse;
		}
	}
}
