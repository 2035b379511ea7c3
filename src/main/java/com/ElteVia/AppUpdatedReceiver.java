/*
 * Reacts to a broadcast in two steps. First it asks NewsActivity for news and, if any is returned,
 * posts a notification that opens NewsActivity. Then it re-extracts calendar.xml from the app
 * assets into the cache directory. Both steps share one try block, so any exception is printed and
 * ends the handler.
 */
package com.ElteVia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AppUpdatedReceiver extends BroadcastReceiver {
    private static final String TAG = AppUpdatedReceiver.class.getSimpleName();
    final String localFile = "calendar.xml";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d (TAG, "AppUpdatedReceiver:onReceive");
        try {

            //Show a notification when news are available
            String news = NewsActivity.getNews(context);
            // A null result means there is no news, and then only the calendar refresh runs.
            if (news != null) {

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context);
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setContentTitle(context.getResources().getString(R.string.notif_title));
                mBuilder.setAutoCancel(true);
                mBuilder.setContentText(context.getResources().getString(R.string.notif_subtitle));
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Intent startIntent = new Intent(context, NewsActivity.class);
                // On Android S and later a PendingIntent must declare its mutability, so
                // FLAG_MUTABLE is passed there; older versions get FLAG_UPDATE_CURRENT instead.
                PendingIntent startPendingIntent = PendingIntent.getActivity(context, 0, startIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(startPendingIntent);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Channels exist only from Android O, and creating one whose id is already
                // registered does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = "News";
                    String CHANNEL_ID = "com.ElteVia.high";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setShowBadge(false);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    mBuilder.setChannelId(CHANNEL_ID);
                    notificationManager.createNotificationChannel(mChannel);
                }

                Notification notification = mBuilder.build();
                // The fixed id 2 makes each new posting replace the previous news notification
                // instead of stacking another one.
                notificationManager.notify(2, notification);

            }

            AssetsFileProvider assetsFP = new AssetsFileProvider(context.getAssets(), context.getCacheDir(), localFile);
            // Passing true re-copies the asset even when a cached calendar.xml exists, replacing
            // it. An exception in the notification code above skips this step.
            assetsFP.getAssetsFile(true);
        } catch (Exception e){
            e.printStackTrace();
        }

    }


}
