/*
 * Runs the background sync that follows a bike connection as a queue of Runnable steps. Each step
 * starts an asynchronous BLE or server call and calls runNext from its callback to start the
 * following step. A run downloads and saves the bike's trip files, parses, stores and uploads the
 * bike's daily statistics, emits the bike-check event, and then offers at most one firmware update
 * from the locally stored OTA records. The running flag, the task queue and the set of failed file
 * ids are shared by all these callbacks. When the queue empties, or a ride is detected between
 * trip files, the run ends and the instant-data transfer is switched on.
 */
package com.renrevex.app.biz;

import android.content.Context;
import android.os.Handler;

import com.zenvovia.ble.BleInstantOperator;
import com.zenvovia.ble.BleLink;
import com.zenvovia.ble.BleOtaOperator;
import com.zenvovia.ble.BleStatSyncOperator;
import com.zenvovia.ble.BleSyncOperator;
import com.zenvovia.ble.Utils;
import com.renrevex.app.APP;
import com.renrevex.app.R;
import com.renrevex.app.module.db.DbOta;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.rxjava.SubscriptionHolder;
import com.renrevex.app.rxjava.event.BleInstantData;
import com.renrevex.app.utils.RidingState;
import com.renrevex.app.utils.SyncHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 车辆连接后需要做的后台同步数据工作
 */

public class BackgroundTask {

    private Logger log = Logger.getLogger(BackgroundTask.class);

    /**
     * Set in startTasks and cleared only in stopRunning. tryRun, tryStop and startTasks test it so
     * that no second run starts while the first is waiting on a callback.
     */
    private boolean running;
    private BleLink mLink;
    private BleStatSyncOperator mStatOperator;
    private BleOtaOperator mOtaOperator;
    private BleInstantOperator mInstantOperator;
    private BleSyncOperator mSyncOperator;
    /**
     * Holds the ids of trip files whose download failed, and queryHistory filters them out. No
     * code here removes entries, so such a file is skipped in every later run of this instance.
     */
    private Set<Integer> mDownloadFailedFiles = new HashSet<Integer>();

    /**
     * Holds the pending steps of the current run, which runNext consumes in FIFO order. cancelAll
     * empties it.
     */
    private Queue<Runnable> mTaskQueue = new ArrayDeque<>();
    private Context mContext;
    private Handler mHandler;

    public BackgroundTask(BleLink link, BleInstantOperator instantOperator, BleOtaOperator otaOperator, BleSyncOperator syncOperator, BleStatSyncOperator statOperator) {
        this.mLink = link;
        this.mInstantOperator = instantOperator;
        this.mOtaOperator = otaOperator;
        this.mSyncOperator = syncOperator;
        this.mStatOperator = statOperator;
        mContext = APP.getAppContext();
        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // the constructor must run on a thread that has one. downloadStatData posts its UI events
        // through this Handler from the IO thread.
        mHandler = new Handler();
    }

    /**
     * BgTask未在运行且连接就绪时,打开实时数据开关
     */
    public void tryStop() {
        // An active run is left alone because stopRunning switches the transfer on itself when the
        // run ends.
        if (running) {
            log.info("当前BgTask正在运行中,将等待其停止");
            return;
        }
        // A closed or unready link gets no transfer request at all.
        if (!mLink.isReady()) {
            log.warn("BleLink尚未就绪或已被关闭");
            return;
        }
        startTransferIfNeeded();
    }

    /**
     * 取消所有任务,清空任务队列
     */
    public void cancelAll() {
        log.info("取消所有任务");
        if (mStatOperator != null) {
            mStatOperator.cancelAll();
        }
        // If the step in progress still reaches runNext, it finds the queue empty and stopRunning
        // ends the run.
        mTaskQueue.clear();
    }

    /**
     * 开始后台任务
     */
    public void tryRun() {
        if (!mLink.isReady()) {
            log.warn("BleLink尚未就绪或已被关闭,不再运行后台任务");
            return;
        }

        if (running) {
            log.warn("BgTask已经在运行中了");
            return;
        }


        // The riding query answers asynchronously. While riding, no sync is started and only the
        // instant-data transfer is switched on. A failed query counts as not riding.
        checkIfForegroundAndRiding(new Runnable() {
            @Override
            public void run() {
                log.info("当前处于骑行状态,将不开启BgTask");
                startTransferIfNeeded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                startTasks();
            }
        });
    }

    private void startTasks() {
        // Checked again because the riding query in tryRun is asynchronous. Two tryRun calls made
        // before either answer can both reach this point, and the second one returns here.
        if (running) {
            return;
        }
        // Order: trip files, then the statistics download (whose upload carries the trips'
        // records), then the end-of-statistics marker, then the OTA check. The empty queue after
        // that ends the run.
        running = true;
        log.info("启动BgTask...");
        //下载车上的离线行程
        mTaskQueue.add(new Runnable() {
            @Override
            public void run() {
                queryHistory();
            }
        });
        //检查是否需要获取车上的统计数据
        mTaskQueue.add(new Runnable() {
            @Override
            public void run() {
                // Sets the statistics flag before downloading. The third step clears it.
                RidingState.setDownloadingStatistics(true);
                downloadStatData();
            }
        });
        // 标志为统计数据同步完成
        mTaskQueue.add(new Runnable() {
            @Override
            public void run() {
                // This step runs synchronously and calls runNext itself. Every path of
                // downloadStatData ends in runNext, so the statistics flag is cleared however the
                // download ended.
                RidingState.setDownloadingStatistics(false);
                Events.BLE_START_BIKE_CHECK.onNext(null);
                runNext();
            }
        });

        // This is the last step. The runNext from its callbacks finds the queue empty and ends the
        // run.
        mTaskQueue.add(new Runnable() {
            @Override
            public void run() {
                //检查是否需要OTA
                checkOta();
            }
        });

        runNext();
    }

    /**
     * Each step must end by calling this method exactly once, from its own callback, or the run
     * stalls with running still true. With the four steps queued by startTasks, the fifth call
     * finds the queue empty and ends the run through stopRunning.
     */
    private void runNext() {
        if (mTaskQueue.size() > 0) {
            Runnable r = mTaskQueue.poll();
            r.run();
        } else {
            stopRunning();
        }
    }

    /**
     * Downloads the bike's daily statistics, stores each day in the local stage table and uploads
     * the stages. The bike's copy is deleted only after a successful upload. Every outcome (empty
     * data, download failure, parse error, upload success or failure) ends in one runNext.
     */
    private void downloadStatData() {
        mStatOperator.download(new BleStatSyncOperator.DownloadCallback() {
            @Override
            public void progress(final int downloaded, int total) {
                // At downloaded 0 only the preparing label is shown, so nothing is divided. The
                // call where downloaded equals total shows nothing, because done follows. Example:
                // 512 of 2048 shows the syncing label followed by 25.0%.
                if (downloaded == 0) {
                    Events.BLE_START_TRANSFER.onNext(mContext.getString(R.string.sync_preparing));
                } else if (downloaded != total) {
                    Events.BLE_PROGRESS_TRANSFER.onNext(mContext.getString(R.string.syncing) + String.format("%.1f", (float) downloaded * 100 / total) + "%");
                }
            }

            @Override
            public void done(final byte[] statData) {
                // Null or empty data means there is nothing to store. The step ends without
                // uploading or deleting anything.
                if (statData == null || statData.length <= 0) {
                    log.info("没有统计数据需要同步");
                    runNext();
                    return;
                }
                final String analyzingLabel = mContext.getString(R.string.analyzing);
                Events.BLE_START_TRANSFER.onNext(analyzingLabel);

                log.info("下载到统计数据:" + Utils.toHexString(statData));
                //每天的记录:1位年(自2000起),1位月,1位日,1位星期,然后4位距离,4位卡路里,4位骑行时间
                final int length = statData.length;
                // Parsing and database writes run on an RxJava IO thread. The length, fixed before
                // this call, bounds the loop, and each pass reads one 16-byte record, so the data
                // is expected to hold a whole number of records.
                Observable.just(statData).subscribeOn(Schedulers.io()).subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] packets) {
                        int userId = UserBiz.getCurrentUser().getServer_id();
                        int i = 0;
                        while (i < length) {
                            int year = packets[i++] + 2000;
                            byte month = packets[i++];
                            byte day = packets[i++];
                            byte weekDay = packets[i++];
                            // The three 4-byte unsigned values are scaled down. A raw distance of
                            // 2,500,000 becomes 2.5. A raw calorie of 123,456 becomes 123, and a
                            // raw duration of 60,500 becomes 60, because the int cast truncates.
                            float distance = ((float) Utils.unsignedIntToLong(packets, i)) / 1000000;
                            i += 4;
                            int calorie = (int) (((float) Utils.unsignedIntToLong(packets, i)) / 1000);
                            i += 4;
                            int duration = (int) (((float) Utils.unsignedIntToLong(packets, i)) / 1000);
                            i += 4;
                            //保存本地
                            DbStage current = StageBiz.getStage(year, month, day);
                            current.setUser_id(userId);
                            // The day is marked for upload again only when distance, calorie or
                            // time differs from the stored row. The float distance is compared
                            // exactly.
                            if (current.getDistance() != distance || current.getCalorie() != calorie || current.getTime_length() != duration) {
                                //需要重新上传
                                current.setUploadflag(0);
                            }
                            current.setDistance(distance);
                            current.setCalorie(calorie);
                            current.setTime_length(duration);
                            current.setYear(year);
                            current.setMonth(month);
                            current.setDay(day);
                            current.save();
                            log.info("同步统计数据:" + current.toString());
                            // Copied into a final local so the posted Runnable sees this record's
                            // end offset. After two of four 16-byte records, 32 of 64 bytes shows
                            // the analyzing label with 50.0%.
                            final int parsedBytes = i;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Events.BLE_PROGRESS_TRANSFER.onNext(analyzingLabel + ":" + String.format("%.1f", ((float) parsedBytes) * 100 / packets.length) + "%");
                                }
                            });

                        }
                        // Posted through mHandler because this code runs on the IO thread. The
                        // today-distance event is emitted once, after all days have been saved.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Events.CURRENT_BIKE_TODAY_DISTANCE_CHANGE.onNext(0);
                                Events.BLE_START_TRANSFER.onNext(mContext.getString(R.string.upload_cloud));
                            }
                        });
                        log.info("统计数据已保存到本地,准备上传服务器");
                        //上传服务器
                        SyncHelper.single.uploadAllStages(mContext, new SyncHelper.ServerSyncCallback() {
                            @Override
                            public void success() {
                                log.info("上传服务器完成,准备清理车上数据");
                                //清除统计数据
                                mStatOperator.delete(new BleStatSyncOperator.DeleteCallback() {
                                    @Override
                                    public void success() {
                                        log.error("统计数据删除完成");
                                        runNext();
                                    }

                                    @Override
                                    public void fail() {
                                        log.error("统计数据删除失败");
                                        runNext();
                                    }
                                });

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Events.BLE_END_TRANSFER.onNext(mContext.getString(R.string.sync_finish));
                                    }
                                });
                            }

                            @Override
                            public void fail() {
                                log.error("上传统计数据到服务器失败了");
                                runNext();
                                Events.BLE_END_TRANSFER.onNext(mContext.getString(R.string.sync_finish));
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A parse or database error ends this step like a failed upload: the
                        // bike keeps its records and the queue continues.
                        log.error("保存统计数据失败了", throwable);
                        runNext();
                        Events.BLE_END_TRANSFER.onNext(mContext.getString(R.string.sync_fail));
                    }
                });
            }

            @Override
            public void fail(BleStatSyncOperator.DownloadFailType failType) {
                // The fail label carries the fail type, and nothing is written locally.
                Events.BLE_END_TRANSFER.onNext(mContext.getString(R.string.sync_fail) + ":" + failType);
                log.error("下载统计数据失败;" + failType);
                runNext();
            }
        });
    }

    /**
     * Compares the local OTA records with the versions the bike reports and starts at most one
     * update. With no records or a failed query, the step just calls runNext.
     */
    private void checkOta() {
        //OTA
        log.info("检查OTA");
        final List<DbOta> list = OtaBiz.getOtaList();
        if (list.size() > 0) {
            mOtaOperator.checkVersion(new BleOtaOperator.IQueryListener() {
                @Override
                public void gotVersionInfo(byte[] versionData) {
                    log.info("OTA版本信息:" + Utils.toHexString(versionData));
                    BleOtaOperator.OTAVersion v = BleOtaOperator.parseVersion(versionData);
                    BleOtaOperator.OtaType otaType = null;
                    DbOta ota2do = null;
                    // The first record in list order whose type matches and whose version is newer
                    // is chosen. For "bms", a newer EEPROM alone also qualifies. Types other than
                    // the four names are passed over. ota2do follows the loop, so after a break it
                    // holds the chosen record; it goes unused when otaType stays null.
                    for (DbOta one : list) {
                        ota2do = one;
                        if ("watch".equals(one.getType()) && one.getSofeware() > v.getWatchSofeware()) {
                            otaType = BleOtaOperator.OtaType.Watch;
                            break;
                        }
                        if ("bms".equals(one.getType()) && (one.getSofeware() > v.getBmsSofeware() || one.getEeprom() > v.getBmsEeprom())) {
                            otaType = BleOtaOperator.OtaType.Battery;
                            break;
                        }
                        if ("mc".equals(one.getType()) && one.getSofeware() > v.getMcSoftware()) {
                            otaType = BleOtaOperator.OtaType.Motor;
                            break;
                        }
                        if ("mcu".equals(one.getType()) && one.getSofeware() > v.getMcuSoftware()) {
                            otaType = BleOtaOperator.OtaType.MCU;
                            break;
                        }
                    }
                    if (otaType != null) {
                        requestOta(v, ota2do, otaType);
                    } else {
                        log.info("没有需要升级的固件");
                        runNext();
                    }
                }

                @Override
                public void fail() {
                    log.error("查询OTA版本信息失败了");
                    runNext();
                }
            });
        } else {
            log.warn("本地没有需要升级的OTA记录");
            runNext();
        }
    }

    /**
     * Hands the chosen record to the OTA operator, together with a result listener and two hooks:
     * one always continues the upload, the other asks the user. runNext is called when the update
     * ends. For the watch, this waits until the head unit has restarted and reported its version.
     */
    private void requestOta(BleOtaOperator.OTAVersion v, final DbOta ota2do, final BleOtaOperator.OtaType otaType) {
        // With a watch software version of 19 or lower, the placeholder {1, 1, 1} is sent. From 20
        // up, the record's hardware, software and EEPROM values are sent, each cast to a byte so
        // only the low 8 bits remain; for example, 300 becomes 44.
        byte[] hwVersion = new byte[]{1, 1, 1};
        if (v.getWatchSofeware() > 19) {
            //表头软件版本大于19时才识别具体的版本号
            hwVersion = new byte[]{(byte) ota2do.getHardware(), (byte) ota2do.getSofeware(), (byte) ota2do.getEeprom()};
        }
        log.info("准备OTA:" + ota2do);
        mOtaOperator.requestOta(otaType, ota2do.getFilePath(), ota2do.getMd5(), hwVersion, new BleOtaOperator.IOtaListener() {
            @Override
            public void startTransfer() {

            }

            @Override
            public void transferProgress(int progress, int total) {

            }

            @Override
            public void transferDone(boolean success) {
                log.info("OTA传输完成");
            }

            @Override
            public void done(boolean success, BleOtaOperator.OTAFailCode failReason) {
                log.info("OTA完成:" + success + ":" + failReason);
                // For the watch, success only starts the wait for a disconnect. The result is
                // checked against the version the head unit reports after it reconnects.
                if (success) {
                    if (otaType == BleOtaOperator.OtaType.Watch) {
                        final SubscriptionHolder holder = new SubscriptionHolder();
                        log.info("表头准备进入OTA流程,等待表头关机");
                        // The first disconnect clears this subscription and replaces it with one
                        // on received data. That data is delayed 3 seconds before the version
                        // check runs.
                        holder.add(Events.CURRENT_BIKE_DISCONNECTED.subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                holder.clear();
                                log.info("表头断开连接,等待表头重启");

                                holder.add(Events.CURRENT_BIKE_RECEIVED_DATA.delay(3, TimeUnit.SECONDS).subscribe(new Action1<BleInstantData>() {
                                    @Override
                                    public void call(BleInstantData bleInstantData) {
                                        log.info("表头启动成功(收到实时数据),准备检查版本是否升级完成");
                                        mOtaOperator.checkVersion(new BleOtaOperator.IQueryListener() {
                                            @Override
                                            public void gotVersionInfo(byte[] versionData) {
                                                // The updated part's software version must equal the
                                                // record's, and for the battery its EEPROM version
                                                // must match too. Only then is the result reported
                                                // (when the record has a report ticket) and the
                                                // record deleted. A mismatch keeps the record.
                                                BleOtaOperator.OTAVersion cur = BleOtaOperator.parseVersion(versionData);
                                                //检查版本
                                                if (cur.getSoftware(otaType) == ota2do.getSofeware() &&
                                                        (otaType != BleOtaOperator.OtaType.Battery || cur.getEeprom(otaType) == ota2do.getEeprom())) {
                                                    log.info("OTA完成:" + ota2do);
                                                    if (ota2do.getReportTicket() != null) {
                                                        OtaBiz.reportResult(mContext, ota2do.getReportTicket(), true);
                                                    }
                                                    OtaBiz.deleteOta(ota2do);
                                                    Events.BLE_OTA_DONE.onNext(null);
                                                } else {
                                                    log.error("OTA完成后,版本号不一致");
                                                    Events.BLE_OTA_DONE.onNext(BleOtaOperator.OTAFailCode.OTAFail);
                                                }
                                                holder.clear();
                                                runNext();
                                            }

                                            @Override
                                            public void fail() {
                                                log.info("表头重启后,检查版本失败");
                                                Events.BLE_OTA_DONE.onNext(BleOtaOperator.OTAFailCode.UnKnown);
                                                holder.clear();
                                                runNext();
                                            }
                                        });

                                    }
                                }));

                            }
                        }));

                    } else {
                        // For the other parts, success is final. The record is deleted, and a null
                        // on BLE_OTA_DONE signals success.
                        OtaBiz.deleteOta(ota2do);
                        Events.BLE_OTA_DONE.onNext(null);
                        runNext();
                    }
                } else {
                    // A damaged file deletes every local OTA record, not only this one. Other fail
                    // codes keep the records.
                    if (failReason == BleOtaOperator.OTAFailCode.FileDamage) {
                        OtaBiz.deleteAllOta();
                    }
                    Events.BLE_OTA_DONE.onNext(failReason);
                    runNext();
                }
            }

        }, new BleOtaOperator.IOTAUploadContinueChecker() {
            @Override
            public void continueCheck(Runnable doOta, Runnable notDo) {
                // Always continues the upload without asking.
                doOta.run();
            }
        }, new BleOtaOperator.IOTAConfirmer() {
            @Override
            public void confirm(final Runnable doOta, final Runnable notDo) {
                // A ride declines the update at once. Otherwise speed and battery decide whether
                // the user is prompted.
                checkIfForegroundAndRiding(notDo, new Runnable() {
                    @Override
                    public void run() {
                        // Any speed above 0, or a battery below 25 other than 0, declines without
                        // a prompt. A battery of 20 declines, while a battery of 0 with speed 0
                        // prompts.
                        if (RidingState.getSpeed() > 0 || (RidingState.getBattery() < 25 && RidingState.getBattery() != 0)) {
                            log.warn("电量:" + RidingState.getBattery() + ",速度:" + RidingState.getSpeed() + ",不提示更新");
                            notDo.run();
                        } else {
                            //通知有新版本
                            Events.BLE_OTA_GOT_NEW_VERSION.onNext(ota2do);
                            //订阅
                            final SubscriptionHolder subs = new SubscriptionHolder();
                            // Whichever of the start and cancel events comes first runs its action
                            // and clears both subscriptions, so the other event is then ignored.
                            // Until one arrives, the OTA step and the run wait.
                            subs.add(Events.BLE_OTA_START.subscribe(new Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                    doOta.run();
                                    subs.clear();
                                }
                            }));
                            subs.add(Events.BLE_OTA_CANCEL.subscribe(new Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                    notDo.run();
                                    subs.clear();
                                }
                            }));
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists the trip files on the bike, drops those that failed earlier in this instance, and
     * downloads the rest in order. downloadFiles queries again after the last file. The loop ends
     * when a query fails, when it returns no file outside the failed set, or when a ride is
     * detected.
     */
    private void queryHistory() {
        log.info("查询是否有离线数据可以下载");
        mSyncOperator.query(new BleSyncOperator.QueryCallback() {
            @Override
            public void trips(List<BleSyncOperator.File> files) {
                log.info("查询到车上的离线数据:" + files);
                // A null or empty list, or one holding only previously failed files, ends the trip
                // step.
                if (files != null && files.size() > 0) {
                    List<BleSyncOperator.File> list = new ArrayList<>(files.size());
                    //过滤列表,把之前失败的元素去除
                    for (BleSyncOperator.File one : files) {
                        if (!mDownloadFailedFiles.contains(one.fileId)) {
                            list.add(one);
                        } else {
                            log.info("此文件之前下载失败,将跳过:" + one);
                        }
                    }
                    if (list.size() > 0) {
                        Events.BLE_START_TRANSFER.onNext("开始同步历史数据:" + list.size() + "个文件");
                        //有历史数据
                        downloadFiles(list, 0);
                    } else {
                        runNext();
                    }

                } else {
                    runNext();
                }
            }

            @Override
            public void fail() {
                log.error("查询车上的离线数据失败了");
                runNext();
            }
        });
    }

    /**
     * Downloads files[index], saves its records and deletes the file on the bike. After a riding
     * check it recurses with index + 1. Past the end of the list it queries the bike again, so
     * files that appeared in the meantime are also fetched.
     */
    private void downloadFiles(final List<BleSyncOperator.File> files, final int index) {

        if (index >= files.size()) {
            log.info("当前文件列表已经处理完毕");
            Events.BLE_END_TRANSFER.onNext("下载完成");
            queryHistory();
            return;
        }
        final String downloadLabel = mContext.getString(R.string.downloading);
        // Shows the number of files finished so far, for example 0/3 before the first file. The
        // progress callback counts the current file, for example 1(50%)/3 halfway through it.
        Events.BLE_PROGRESS_TRANSFER.onNext(downloadLabel + index + "/" + files.size());

        final BleSyncOperator.File file = files.get(index);
        log.info("准备下载离线数据:" + file);
        mSyncOperator.download(file, new BleSyncOperator.DownloadCallback() {
            @Override
            public void progress(int downloaded, int total) {
                Events.BLE_PROGRESS_TRANSFER.onNext(downloadLabel + (index + 1) + "(" + String.format("%.0f", (float) downloaded / total * 100) + "%)/" + files.size());
                log.info("离线数据下载中:" + file + "> " + downloaded + "/" + total);
            }

            @Override
            public void done(byte[] data) {
                log.info("离线数据下载完成:" + file);
                //保存数据
                saveDownloadedRecords(data);
                //删除车上记录
                log.info("将删除车上的离线数据:" + file);
                mSyncOperator.delete(file, new BleSyncOperator.DeleteCallback() {
                    @Override
                    public void success() {
                        log.info("离线数据删除成功:" + file);
                        // A failed delete does not stop the loop; the next file still follows.
                        checkRidingAfterDownload(files, index);
                    }

                    @Override
                    public void fail() {
                        log.error("离线数据删除失败了:" + file);
                        checkRidingAfterDownload(files, index);
                    }
                });
            }

            @Override
            public void fail() {
                log.error("下载离线数据失败了:" + file);
                // Recording the id stops the re-query in queryHistory from selecting this file
                // again, which lets the loop end.
                mDownloadFailedFiles.add(file.fileId);
                checkRidingAfterDownload(files, index);
            }
        });
    }

    /**
     * Between files, a ride ends the run through stopRunning without polling the steps still
     * queued. Otherwise the next file is downloaded.
     */
    private void checkRidingAfterDownload(final List<BleSyncOperator.File> files, final int index) {
        checkIfForegroundAndRiding(new Runnable() {
            @Override
            public void run() {
                log.info("当前当前处于骑行状态,停止BgTask");
                Events.BLE_END_TRANSFER.onNext("下载中断:开始骑行了");
                stopRunning();
            }
        }, new Runnable() {
            @Override
            public void run() {
                downloadFiles(files, index + 1);
            }
        });
    }

    /**
     * Only the bike's riding state is queried. A failed query runs notRiding, so a sync or an OTA
     * prompt goes ahead when the state could not be read.
     */
    private void checkIfForegroundAndRiding(final Runnable ridingRunnable, final Runnable notRiding) {
        log.info("检查是否在骑行");
        mInstantOperator.isRiding(new BleInstantOperator.IRidingStateCallback() {
            @Override
            public void callback(boolean isRiding) {
                log.info(isRiding ? "当前处于骑行中" : "当前没有在骑行");
                if (isRiding) {
                    ridingRunnable.run();
                } else {
                    notRiding.run();
                }
            }

            @Override
            public void requestFail() {
                log.error("查询isRiding失败了");
                notRiding.run();
            }
        });

    }

    /**
     * Clearing the flag before switching the transfer on lets a later tryRun start a new run.
     */
    private void stopRunning() {
        log.info("停止BgTask");
        running = false;
        //启动传输
        startTransferIfNeeded();
    }

    private void startTransferIfNeeded() {
        log.info("打开实时数据开关");
        // Called with a null callback, so the outcome of switching the transfer on is not
        // observed.
        mInstantOperator.startTransfer(null);
    }

    private void saveDownloadedRecords(byte[] data) {
        StageBiz.saveRecordsFromHistoryData(BikeBiz.getCurrentBike(), StageBiz.getTodayStage(), data);
    }

}
