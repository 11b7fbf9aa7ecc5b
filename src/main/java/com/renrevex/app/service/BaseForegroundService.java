/*
 * Keeps a service in the foreground from the moment it is created. onCreate posts a notification
 * titled with the app name and showing the current bike's name. Subclasses call
 * createPendingIntent again to change that text. onDestroy leaves the foreground state.
 */
package com.renrevex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.renrevex.app.R;
import com.renrevex.app.activity.HomeActivity;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.module.db.DbBike;

/**
 * Runs the service in the foreground, with a notification that opens the home screen.
 */
public abstract class BaseForegroundService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ble";

    @Override
    public void onCreate() {
        super.onCreate();
        DbBike bike = BikeBiz.getCurrentBike();
        // Falls back to the app name when no current bike is stored.
        createPendingIntent(bike == null ? getString(R.string.app_name) : bike.getName());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Shows (or replaces) the foreground notification with the given text.
     */
    protected void createPendingIntent(String text) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every call uses the same request code and intent, so repeated calls get back the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O. Creating a channel that already exists leaves it
            // as it is, so doing this on every call changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.icon_bike)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();
        // Reusing NOTIFICATION_ID makes each call replace the shown notification instead of adding
        // a new one.
        startForeground(NOTIFICATION_ID, notification);
    }
}
