// Stand-in for the Qiniu 6.x Android SDK (not served): form upload (multipart POST to Conf.UP_HOST).
package com.qiniu.io;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;
import com.qiniu.utils.InputStreamAt;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.json.JSONObject;

public class IO {

	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * Uploads the data as multipart fields "token", "key" (left out when null) and "file". The
	 * request runs off the main thread; ret is called on the main thread with the JSON answer, or
	 * with the failure (network error, non-2xx status, or an answer that is not JSON).
	 */
	public static void put(String uptoken, String key, final InputStreamAt isa, PutExtra extra,
			final JSONObjectRet ret) {
		String filename = isa.getFilename() != null ? isa.getFilename() : (key != null ? key : "file");
		MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("token", uptoken);
		if (key != null)
			form.addFormDataPart("key", key);
		form.addFormDataPart("file", filename, new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("application/octet-stream");
			}

			@Override
			public long contentLength() {
				return isa.length();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				long total = isa.length();
				for (long offset = 0; offset < total; ) {
					byte[] chunk = isa.read(offset, 64 * 1024);
					if (chunk.length == 0)
						throw new IOException("data ended early");
					sink.write(chunk);
					offset += chunk.length;
				}
			}
		});

		Request request;
		try {
			request = new Request.Builder().url(Conf.UP_HOST).post(form.build()).build();
		} catch (IllegalArgumentException e) {
			fail(ret, e);
			return;
		}
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				fail(ret, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					String body = response.body() != null ? response.body().string() : "";
					if (!response.isSuccessful()) {
						String error = body;
						try {
							error = new JSONObject(body).optString("error", body);
						} catch (Exception ignored) {
						}
						fail(ret, new Exception(response.code() + ": " + error));
						return;
					}
					final JSONObject obj = new JSONObject(body);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ret.onSuccess(obj);
						}
					});
				} catch (Exception e) {
					fail(ret, e);
				} finally {
					response.close();
				}
			}
		});
	}

	private static void fail(final JSONObjectRet ret, final Exception e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ret.onFailure(e);
			}
		});
	}
}
