package com.renrevex.app.service;

/**
 * Callbacks from BleService. onConnected fires only once the data channel is ready, not on raw
 * connection.
 */
public interface BleServiceListener {

    /**
     * 推送实时数据
     *
     * @param distance      当次行程里程
     * @param speed         速度
     * @param calorie       卡路里
     * @param power         功率
     * @param totalDistance 总里程
     * @param gear          档位
     * @param status        状态
     * @param battery       电量
     */
    void onInstantDataReceived(long distance, float speed, int calorie, int power, int totalDistance, int gear, int status, int battery);

    void onOpenBluetoothFail();

    void onDisconnected();

    void onConnected();

    void startDownloadHistory();

    void stopDownloadHistory();
}
