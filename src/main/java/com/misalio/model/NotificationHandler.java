/*
 * Builds and updates a single ongoing notification that opens MainActivity when tapped and has a
 * Stop action. The Stop button sends a broadcast with STOP_FOREGROUND_ACTION, and the handler's
 * own receiver turns that into onStopAction on the listener. The receiver is not registered here;
 * the owner must register getNotificationBroadcastReceiver with getBroadcastIntentFilter for the
 * button to have any effect. Each update reuses one builder and one notification id.
 */
package com.misalio.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.misalio.R;
import com.misalio.activity.MainActivity;
import com.misalio.utils.MisaLioConstants;

public class NotificationHandler {

    /**
     * Public so other code can refer to the same notification; it also serves as the request code
     * of the Stop PendingIntent.
     */
    public static final int NOTIFICATION_ID = 100125;

    private static final String NOTIFICATION_CHANNEL = "misalio";
    private static final String PILLOW_TALK_BACKGROUND_SERVICE = "MisaLio Background Service";

    private Context appContext;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private BroadcastReceiver notificationBroadcastReceiver;
    private NotificationActionListener actionListener;

    /**
     * Returns the same receiver instance on each call, so it can be unregistered using the
     * reference that registered it.
     */
    public BroadcastReceiver getNotificationBroadcastReceiver() {
        return notificationBroadcastReceiver;
    }

    /**
     * Creates a fresh filter on each call, matching only the Stop action, which is the one action
     * the receiver handles.
     */
    public IntentFilter getBroadcastIntentFilter() {
        IntentFilter ifcast = new IntentFilter();
        ifcast.addAction(MisaLioConstants.STOP_FOREGROUND_ACTION);
        return ifcast;
    }

    /**
     * notificationManager must be set before prepareNotificationBuilder runs, because on Android O
     * and later that method creates the channel through it.
     */
    public NotificationHandler(Context context, NotificationActionListener actionListener) {
        appContext = context;
        this.actionListener = actionListener;
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBroadcastReceiver = prepareBroadcastReceiver();
        notificationBuilder = prepareNotificationBuilder();
    }

    /**
     * Posting under the fixed NOTIFICATION_ID replaces the shown notification instead of adding
     * another; only the content text changes.
     */
    public void showNotificationWithText(String text) {
        notificationBuilder.setContentText(text);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public NotificationCompat.Builder prepareNotificationBuilder() {

        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        notificationIntent.setAction(MisaLioConstants.OPEN_MAIN_ACTION);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK makes a
        // tap replace the existing task with a fresh MainActivity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

        String NOTIFICATION_CHANNEL_ID;

        // Channels exist only from Android O onward; earlier versions ignore the channel id passed
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel();
        } else {
            NOTIFICATION_CHANNEL_ID = NOTIFICATION_CHANNEL;
        }

        Intent buttonCloseIntent = new Intent(MisaLioConstants.STOP_FOREGROUND_ACTION);
        // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent across calls
        // instead of creating new ones.
        PendingIntent stopPendingIntent =
                PendingIntent.getBroadcast(appContext, NOTIFICATION_ID, buttonCloseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_stop, appContext.getString(R.string.stop), stopPendingIntent).build();

        // Ongoing stops the user from swiping the notification away. Minimum priority matters only
        // before Android O, where no channel sets the importance.
        return new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(appContext.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentText(appContext.getString(R.string.not_connected))
                .setContentIntent(pendingIntent)
                .addAction(stopAction)
                .setOngoing(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = NOTIFICATION_CHANNEL;
        String channelName = PILLOW_TALK_BACKGROUND_SERVICE;
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.enableLights(false);
        // Importance is lowered to NONE before the channel is registered, so the HIGH value passed
        // to the constructor never takes effect.
        chan.setImportance(NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    private BroadcastReceiver prepareBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores null intents and any other action; with a null listener the Stop button
                // does nothing.
                if (intent!=null && MisaLioConstants.STOP_FOREGROUND_ACTION.equals(intent.getAction())) {
                    if (actionListener != null) {
                        actionListener.onStopAction();
                    }
                }
            }
        };
    }

}
