/*
 * Two-way sync of ride stages between the local LitePal database and the server. downloadAllStage
 * fetches the server's stage list and, on an io thread, writes each entry into the DbStage for its
 * bike and date, with uploadflag set to 1. uploadAllStages picks the current user's stages with
 * uploadflag 0 and handles them one at a time on an io thread. For each stage it first creates or
 * updates the server stage, which stores the server id and sets uploadflag 1, and then uploads the
 * stage's records under that server id. Progress goes to Events.BLE_PROGRESS_TRANSFER on the main
 * thread, and the outcome goes to a ServerSyncCallback.
 */
package com.renrevex.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrevex.app.R;
import com.renrevex.app.biz.StageBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.http.DiffDataUtils;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.http.RetrofitHttp;
import com.renrevex.app.http.StageService;
import com.renrevex.app.module.db.DbRecord;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.rxjava.Events;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SyncHelper {

    /**
     * Shared instance; apart from the logger, the class keeps no state between calls.
     */
    public static SyncHelper single = new SyncHelper();

    Logger log = Logger.getLogger("SyncHelper");

    public void downloadAllStage(Context cxt) {
        // Fetches the stage list from stage.api; a failure is only logged, and the caller is never
        // told of it.
        HttpClient.getJson(cxt, "stage.api", new JsonHttpResponse() {
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                log.error("下载骑行数据到本地失败了:" + errorResponse, e);
            }

            @Override
            public void onSuccess(JSONObject result) {
                log.info("下载骑行数据到本地");
                // optJSONArray gives null when "stages" is missing, and the null and length check
                // in call then does nothing.
                JSONArray stages = result.optJSONArray("stages");
                // Parsing and saving move to the io scheduler, off the thread that delivers
                // onSuccess.
                Observable.just(stages).subscribeOn(Schedulers.io())
                        .subscribe(new Action1<JSONArray>() {
                            @Override
                            public void call(JSONArray jsonArray) {
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    JSONObject theStage = null;
                                    try {
                                        // A single try wraps the whole loop, so an exception on
                                        // any element stops it there; stages saved before that
                                        // element stay saved.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            theStage = jsonArray.getJSONObject(i);

                                            // create_date is split on '-' into three integer
                                            // parts, taken as year, month and day.
                                            String dateAry[] = theStage.getString("create_date").split("\\-");
                                            int year = Integer.parseInt(dateAry[0]);
                                            int month = Integer.parseInt(dateAry[1]);
                                            int day = Integer.parseInt(dateAry[2]);
                                            int bike_id = theStage.getInt("equipment_id");
                                            // Every field of the stage StageBiz returns for this
                                            // bike and day is set below from the server copy.
                                            DbStage stage = StageBiz.getStage(bike_id, year, month, day);

                                            // uploadflag 1 keeps this stage out of the "uploadflag
                                            // = 0" query in uploadAllStages.
                                            stage.setUploadflag(1);
                                            stage.setUser_id(theStage.optInt("user_id"));
                                            stage.setYear(year);
                                            stage.setMonth(month);
                                            stage.setDay(day);
                                            stage.setBike_id(bike_id);
                                            stage.setCalorie(theStage.getInt("calorie"));
                                            stage.setDistance((float) theStage.getDouble("distance"));
                                            stage.setTime_length(theStage.getInt("time_length"));
                                            // With the server id stored, createDbStageIfNeeded
                                            // later updates this stage on the server instead of
                                            // creating a new one.
                                            stage.setServer_id(theStage.getInt("id"));

                                            stage.save();
                                        }
                                        log.info("云端的stages已同步到本地");

                                    } catch (Exception e) {
                                        log.error("解析云端的stages数据失败了:"
                                                + e.getMessage() + ":" + theStage, e);
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Pending stages are queried on the caller's thread, then uploaded one after another.
     * callback.success runs when all have finished, and at once when none are pending;
     * callback.fail runs on the first failure. Both callbacks run on the io thread, since nothing
     * moves the subscriber back to the main thread.
     */
    public void uploadAllStages(final Context cxt, final ServerSyncCallback callback) {

        //查询本地当前用户未上传的骑行
        final List<DbStage> mStages = DataSupport.where("user_id = ? and uploadflag = 0 ",
                "" + UserBiz.getCurrentUserId()).find(DbStage.class);
        //上传云端
        final String uploadingLabel = cxt.getString(R.string.uploading_cloud);
        // Progress text is posted to the main Looper, so BLE_PROGRESS_TRANSFER emits on the main
        // thread while uploads run on io.
        final Handler handler = new Handler(Looper.getMainLooper());

        Observable.from(mStages).map(new Func1<DbStage, DbStage>() {
            @Override
            public DbStage call(final DbStage dbStage) {
                // The stage's position in the list gives the progress: with 3 stages the labels
                // read 0.0%, 33.3% and 66.7%, each shown before that stage is sent.
                final float stageIndex = mStages.indexOf(dbStage);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Events.BLE_PROGRESS_TRANSFER.onNext(uploadingLabel + ":" + String.format("%.1f",
                                stageIndex * 100 / mStages.size()) + "%");
                    }
                });

                // A Func1 cannot throw a checked Throwable, so it is wrapped to reach
                // onError.
                try {
                    return createDbStageIfNeeded(cxt, dbStage);
                } catch (Throwable throwable) {
                    throw new RuntimeException(throwable);
                }

            }
        }).map(new Func1<DbStage, Boolean>() {
            @Override
            public Boolean call(DbStage stage) {
                // Runs only after createDbStageIfNeeded has returned normally, so the stage
                // already carries its server id for the record upload.
                return uploadDbBles(stage);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                callback.success();
                log.info("上传结束");
            }

            @Override
            public void onError(Throwable e) {
                // The first failure ends the stream here, so later stages are not sent and success
                // is not called.
                callback.fail();
                log.error("上传出错", e);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                log.info("当前轨迹处理完成");
            }
        });
    }

    //--------------------内部方法-------------------------------------
    private DbStage createDbStageIfNeeded(Context cxt, final DbStage theStage) throws Throwable {
        // A stage whose server id is 0 or less is POSTed to stage.api to be created; a stage with
        // id 42 goes to stage/42.api to be updated.
        String url;
        if (theStage.getServer_id() <= 0) {
            url = "stage.api";
            log.info("轨迹未创建,准备创建轨迹:" + theStage);
        } else {
            url = "stage/" + theStage.getServer_id() + ".api";
            log.info("轨迹已经创建,将更新轨迹:" + theStage);
        }
        // onFailure stores its throwable here. The holder is checked after HttpClient.post
        // returns, and a stored throwable is rethrown so the Rx map above turns it into onError.
        final ThrowableHolder error = new ThrowableHolder();
        HttpClient.post(cxt, true, url,
                new JsonHttpResponse() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Only a newly created stage takes its id from stage_id; an update keeps
                        // the id it already has.
                        if (theStage.getServer_id() <= 0) {
                            int stageId = result.optInt("stage_id", 0);
                            if (stageId > 0) {
                                theStage.setServer_id(stageId);
                            } else {
                                log.error("上传stage的响应结果错误:" + result);
                            }
                        }
                        // Marks the stage as uploaded so the next uploadAllStages skips it.
                        theStage.setUploadflag(1);
                        theStage.save();
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorResponse) {
                        error.setThrowable(throwable);
                        log.error("保存stage失败:" + theStage
                                + ":" + errorResponse, throwable);
                    }
                }, new Par("bike_id", theStage.getBike_id()),
                new Par("distance", "" + theStage.getDistance()),
                new Par("calorie", theStage.getCalorie()),
                new Par("time_length", theStage.getTime_length()),
                new Par("date", theStage.getYear() + "-" + theStage.getMonth() + "-" + theStage.getDay()));

        if (error.getThrowable() != null) {
            throw error.getThrowable();
        }
        return theStage;
    }

    /**
     * Returns true or throws. A non-successful HTTP status becomes an IOException, and that or any
     * IOException from execute is wrapped in a RuntimeException, which ends the stream in onError.
     */
    private Boolean uploadDbBles(DbStage stage) {
        // The stage's offline records go up as one DiffDataUtils file; a stage without records
        // sends nothing.
        List<DbRecord> records = DataSupport.where("stage_id = ?", "" + stage.getId()).order("timestamp").find(DbRecord.class);
        if (records.isEmpty()) return true;
        // Records are read in timestamp order and compressed by DiffDataUtils into one binary
        // body.
        RequestBody file = RequestBody.create(MediaType.parse("application/octet-stream"), DiffDataUtils.compressData(records));
        // The date is built as year-month-day with no zero padding, so month 5 and day 3 end in
        // "-5-3".
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), stage.getYear() + "-" + stage.getMonth() + "-" + stage.getDay());
        try {
            // execute() blocks until the response arrives; this call runs on the io scheduler
            // thread.
            Response<?> response = RetrofitHttp.getJSONService(StageService.class).uploadRecord(stage.getServer_id(), file, description).execute();
            if (!response.isSuccessful()) throw new IOException("上传骑行记录失败:" + response.code());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.info("上传了" + records.size() + "条骑行记录:" + stage);
        return true;
    }

    /**
     * fail and success exclude each other, because the Rx subscriber ends either in onError or in
     * onCompleted.
     */
    public interface ServerSyncCallback {
        void fail();

        void success();
    }

}
