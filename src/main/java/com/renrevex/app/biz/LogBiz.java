/*
 * Uploads local log files when the server's bike/init answer asks for it. A "log" value of "yes"
 * always uploads, and "wifi" uploads only while Wi-Fi is connected. uploadQiniu then sends each
 * file over 50 KB from the log folder to Qiniu on the RxJava io scheduler, deleting each one once
 * it is uploaded.
 */
package com.renrevex.app.biz;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renrevex.app.config.S;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.utils.QiniuUtil;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LogBiz {
    private static Logger log = Logger.getLogger(LogBiz.class);
    public static void uploadLogs(final Context cxt){
        HttpClient.getJson(cxt, "bike/init", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject result) {
                // Any other "log" value, or a missing one, uploads nothing.
                if("yes".equals(result.optString("log"))||
                        ("wifi".equals(result.optString("log"))&&((ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())){
                    log.info("准备上传日志文件");
                    uploadQiniu(cxt);
                }
            }
        });
    }

    private static void uploadQiniu(final Context cxt){
        File logDir = new File(S.LOG_DICTIONARY);
        // Skips the upload when the folder is missing or empty.
        if(logDir.exists()&&logDir.list().length>0){
            // One timestamp is shared by all files of a run, so their upload names group by user
            // and run.
            final long time = System.currentTimeMillis();
            Observable.from(logDir.listFiles()).observeOn(Schedulers.io()).subscribe(new Action1<File>() {
                @Override
                public void call(final  File file) {
                    // The limit is 50 * 1024 = 51,200 bytes; smaller files stay on disk and are
                    // only logged.
                    if(file.length()>50*1024){
                        QiniuUtil.uploadFile(cxt, "velomilogs-"+ UserBiz.getCurrentUserId() + "-"+time + "-"+file.getName(), file,
                                new QiniuUtil.UploadCallback() {
                                    @Override
                                    public void success(QiniuUtil.QiniuUploadReturn qur) {
                                        // A file is deleted only after its upload succeeds, so
                                        // failed files remain for the next run.
                                        file.delete();
                                    }

                                    @Override
                                    public void fail(String msg) {

                                    }
                                });
                    }else{
                        log.info(file.getName()+":"+file.length()+"bytes:文件太小,不上传!");
                    }
                }
            });
        }
    }

}
