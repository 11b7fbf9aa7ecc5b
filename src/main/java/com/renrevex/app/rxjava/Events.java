/*
 * Static RxJava PublishSubject fields that let modules exchange events without references to each
 * other: any code calls onNext on a field, and every current subscriber to that field receives the
 * item. A PublishSubject does not replay, so a subscriber gets only items emitted after it
 * subscribed. The fields are process-wide shared state, and each field's type parameter fixes its
 * payload. In the shown code, only OPEN_BLUETOOTH_FAILED is emitted, by BleService.
 */
package com.renrevex.app.rxjava;

import com.zenvovia.ble.BleOtaOperator;
import com.zenvovia.ble.BleStatusOperator;
import com.renrevex.app.module.db.DbOta;
import com.renrevex.app.rxjava.event.BleInstantData;

import java.util.List;

import rx.subjects.PublishSubject;

/**
 * 使用RxJava的方式进行模块间的消息通讯
 */
public class Events {

    /**
     * Start, progress and end of a BLE transfer, each with a String payload; a screen that
     * subscribes late misses earlier steps.
     */
    public static final PublishSubject<String> BLE_START_TRANSFER = PublishSubject.create();
    public static final PublishSubject<String> BLE_PROGRESS_TRANSFER = PublishSubject.create();
    public static final PublishSubject<String> BLE_END_TRANSFER = PublishSubject.create();

    //当前使用车辆总骑行距离发生变化
    public static final PublishSubject<Integer> CURRENT_BIKE_TOTAL_DISTANCE_CHANGE = PublishSubject.create();
    //当前使用车辆当日骑行距离发生变化
    public static final PublishSubject<Integer> CURRENT_BIKE_TODAY_DISTANCE_CHANGE = PublishSubject.create();
    //当前使用车辆电池电量发生变化
    public static final PublishSubject<Integer> CURRENT_BIKE_BETTERY_CHANGE = PublishSubject.create();
    //当前使用车辆删除了
    public static final PublishSubject<Integer> CURRENT_BIKE_DELETED = PublishSubject.create();
    //当前使用车辆收到骑行推送数据
    public static final PublishSubject<BleInstantData> CURRENT_BIKE_RECEIVED_DATA = PublishSubject.create();
    //当前使用车辆开始连接了
    public static final PublishSubject<Object> CURRENT_BIKE_START_CONNECTING = PublishSubject.create();
    //当前使用车辆连接成功了
    public static final PublishSubject<BleInstantData> CURRENT_BIKE_CONNECTED = PublishSubject.create();
    //当前使用车辆断开连接了
    public static final PublishSubject<Object> CURRENT_BIKE_DISCONNECTED = PublishSubject.create();
    //当前使用车辆名更改了
    public static final PublishSubject<String> CURRENT_BIKE_NAME_CHANGED = PublishSubject.create();

    /**
     * BleService emits the localized fail_to_connectbike string here when the link cannot set up
     * its channel; subscribers receive it typed as Object.
     */
    public static final PublishSubject<Object> OPEN_BLUETOOTH_FAILED = PublishSubject.create();
    //云端下载单个文件的进度
    public static final PublishSubject<String> CLOUD_DOWNLOAD_PROGRESS = PublishSubject.create();
    /**
     * UINTS_SYSTEM_SETTING_CHANGE carries a String; nothing in the shown code emits it.
     */
    public static final PublishSubject<String> UINTS_SYSTEM_SETTING_CHANGE = PublishSubject.create();
    /**
     * Bike-check group: a trigger with no payload, then the error-code list, the status, or a
     * String on failure, matching BleService.startBikeCheck querying error codes before status.
     */
    public static final PublishSubject<Object> BLE_START_BIKE_CHECK = PublishSubject.create();
    public static final PublishSubject<List<BleStatusOperator.ErrorCode>> BLE_BIKE_GOT_ERROR_CODES = PublishSubject.create();
    public static final PublishSubject<BleStatusOperator.Status> BLE_BIKE_GOT_STATUS = PublishSubject.create();
    public static final PublishSubject<String> BLE_BIKE_CHECK_FAIL = PublishSubject.create();

    //收到了新的固件版本
    public static final PublishSubject<DbOta> BLE_OTA_GOT_NEW_VERSION = PublishSubject.create();
    /**
     * OTA start and cancel carry no payload; completion is reported through BLE_OTA_DONE as a
     * BleOtaOperator.OTAFailCode value.
     */
    public static final PublishSubject<Object> BLE_OTA_START = PublishSubject.create();
    public static final PublishSubject<Object> BLE_OTA_CANCEL = PublishSubject.create();
    public static final PublishSubject<BleOtaOperator.OTAFailCode> BLE_OTA_DONE = PublishSubject.create();

    /**
     * Boolean payload; true and false are both valid items, so subscribers should read the value
     * rather than treat emission as a signal.
     */
    public static final PublishSubject<Boolean> IS_HISTORY_REFRESH = PublishSubject.create();

    //申请上传获取当前车辆ble系统固件版本号
    public static final PublishSubject<Object> BLE_REQUEST_BIKE_SOFTWARE_VERSION = PublishSubject.create();
    //返回当前车辆ble系统固件版本号
    public static final PublishSubject<BleOtaOperator.OTAVersion> BLE_RESPONSE_BIKE_SOFTWARE_VERSION = PublishSubject.create();
    //申请下载控制单元历史记录
    public static final PublishSubject<Object> BLE_REQUEST_DOWNLOAD_HISTORY_DATA = PublishSubject.create();
    //下载控制单元历史记录成功,返回二进制数据
    public static final PublishSubject<byte[]> BLE_RESPONSE_DOWNLOAD_HISTORY_DATA = PublishSubject.create();

}
