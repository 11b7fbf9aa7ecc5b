/*
 * Process-wide static riding status: foreground flag, battery level, current speed,
 * statistics-download flag and bike-check flag. Until set, the values stay at false or 0. They
 * have plain getters and setters with no synchronization, so the last write from any thread wins.
 */
package com.renrevex.app.utils;

public class RidingState {
    private static boolean isForeground;

    private static int battery; // 电池电量
    private static float speed;  // 当前速度
    private static boolean downloadingStatistics;  //是否正在后台下载骑行数据
    private static boolean bikeChecking; //车辆是否正在检测

    public static boolean isForeground() {
        return isForeground;
    }

    public static void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public static int getBattery() {
        return battery;
    }

    public static void setBattery(int battery) {
        RidingState.battery = battery;
    }

    public static float getSpeed() {
        return speed;
    }

    public static void setSpeed(float speed) {
        RidingState.speed = speed;
    }

    public static boolean isDownloadingStatistics() {
        return downloadingStatistics;
    }

    public static void setDownloadingStatistics(boolean downloadingStatistics) {
        RidingState.downloadingStatistics = downloadingStatistics;
    }


    public static boolean isBikeChecking() {
        return bikeChecking;
    }

    public static void setBikeChecking(boolean bikeChecking) {
        RidingState.bikeChecking = bikeChecking;
    }
}
