/*
 * Handles Firebase Cloud Messaging callbacks and turns data messages into a local notification
 * that opens MainActivity. onMessageReceived reads the "payload", "action" and "URL" data keys;
 * with an image address it hands off to ImageDownloaderTask, otherwise it posts a plain
 * notification itself. Both routes first ensure the notification channel exists, then resolve the
 * small icon from manifest meta-data through getSmallIcon. Notification-only messages and new
 * tokens are only logged.
 */
package com.alnolia.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessageService extends FirebaseMessagingService {
    private static String TAG = "FriebaseService";
    /**
     * Shared by CreateNotificationChannel and every builder; from Android O a notification is
     * shown only if a channel with this id exists, hence the channel call before posting.
     */
    private static String CHANNEL_ID = "notification_100";

    /**
     * Manifest meta-data key read by getApplicationName, either as a string or as a string
     * resource id.
     */
    private static final String PUSH_APP_NAME = "com.alnolia.pushhelper.app_name";

    /**
     * Manifest meta-data keys whose values are drawable resource ids for the small and large
     * notification icons.
     */
    private static final String SMALL_ICON = "com.alnolia.push_notification_small_icon_id";
    private static final String LARGE_ICON = "com.alnolia.push_notification_large_icon_id";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "OnMessageRecivedCalled ");
        // Only the data map produces a notification; a message with an empty data map posts
        // nothing from this method.
        if(remoteMessage.getData().size() > 0)
        {
             Log.d(TAG,String.valueOf(remoteMessage.getData().get("payload")));
             String message = remoteMessage.getData().get("payload");
             String url =  remoteMessage.getData().get("action");
             // The "URL" key carries the image address and "action" the link later set as the
             // intent's data; note the argument order in the call below, image address first.
             String imageUrl = remoteMessage.getData().get("URL");
             if(imageUrl != null && !imageUrl.isEmpty())
             {
                 // it will show the notification with image.
                 CreateNotificationWithImageForApplication(imageUrl,message, url);
                 Log.d(TAG,imageUrl);
             }
             else {
                 // it will show the notification without image.
                 CreateNotificationWithoutImageForApplication(message,url);
             }
        }
        // A notification block is only logged; nothing is built from it here.
        if(remoteMessage.getNotification() != null)
        {
            Log.d(TAG,"remote Notification is not null ");
        }
    }

    /**
     * Parameter url is the image address and action is the link; the message and link are handed
     * to ImageDownloaderTask together with the context.
     */
    private void CreateNotificationWithImageForApplication(String url, String message,String action)
    {
        // first of all, check the os version, if it is >= 26, needs to create notification channel and then
        // if url is not null, get the bitmap, then pass this bitmap and show the notification.
        CreateNotificationChannel();
        Context context = getApplicationContext();
        if(url != null && !url.isEmpty())
        {
            try {
                Uri.parse(url);
                ImageDownloaderTask task = new ImageDownloaderTask(message,action,context);
                // execute(url).get() waits for the task's result; the bitmap is only logged here,
                // and any exception is swallowed, so this method posts nothing itself.
                Bitmap bitmap = task.execute(url).get();
                Log.d(TAG,"Bitmap "+(bitmap == null));
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * Static and context-driven so it can be called without a service instance; it posts the
     * message with the bitmap as a big-picture style.
     */
    public static void ShowImageNotification(Bitmap bitmap, String message, String url, Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // A link that fails to parse leaves the intent without data, so tapping still opens
        // MainActivity.
        if(url != null && !url.isEmpty())
        {
            try {
                Uri uri = Uri.parse(url);
                intent.setData(uri);
            }
            catch (Exception e){}

        }
        int ic = MyFirebaseMessageService.getSmallIcon(context);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // discards the existing task so MainActivity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity( context, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(ic)
                        .setContentTitle("Carrom Live ")
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setTicker("Message")
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 50 is also used for plain notifications, so each new notification replaces
        // the previous one instead of stacking.
        manager.notify(50, notificationBuilder.build());
    }

    /**
     * Same intent and builder as ShowImageNotification, but without the picture style, ticker or
     * default sound, light and vibration.
     */
    private void CreateNotificationWithoutImageForApplication(String message, String url)
    {
        CreateNotificationChannel();
        Intent intent = new Intent(this, MainActivity.class);
        if(url != null && !url.isEmpty())
        {
            try {
                Uri uri = Uri.parse(url);
                intent.setData(uri);
            }
            catch (Exception e){}

        }
        int ic = MyFirebaseMessageService.getSmallIcon(getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(ic)
                        .setContentTitle("Carrom Live ")
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(50, notificationBuilder.build());
    }

    private void CreateNotificationChannel() {
        // NotificationChannel exists only from Android O; on earlier versions the builder's
        // channel id is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Game Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Game Notifications");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Tries the meta-data value as a string, then as a string resource id, and finally the
     * package's label; it returns null only when the context is null or the package lookup fails.
     */
    private static String getApplicationName(Context context) {
        String applicationName = null;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    applicationName = applicationInfo.metaData.getString(PUSH_APP_NAME);
                    if (applicationName == null || applicationName.isEmpty()) {
                        try {
                            applicationName = context.getResources().getString(applicationInfo.metaData.getInt(PUSH_APP_NAME));
                        } catch (Exception e) {
                            applicationName = null;
                        }
                    }
                    if (applicationName == null || applicationName.isEmpty()) {
                        applicationName = applicationInfo.metaData.getString(PUSH_APP_NAME);
                        if (applicationName == null || applicationName.isEmpty()) {
                            try {
                                applicationName = context.getResources().getString(applicationInfo.metaData.getInt(PUSH_APP_NAME));
                            } catch (Exception e) {
                                applicationName = null;
                            }
                        }
                    }
                }
                if (applicationName == null || applicationName.isEmpty()) {
                    applicationName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return applicationName;
    }
    /**
     * getInt yields 0 when the key is absent, so decoding fails and the icon stays null; any
     * exception during decoding also gives null.
     */
    private static Bitmap getLargeIcon(Context context){
        Bitmap icon = null;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        try {
                            int icid = applicationInfo.metaData.getInt(LARGE_ICON);
                            icon = BitmapFactory.decodeResource(context.getResources(), icid);
                        } catch (Exception ex) {
                            icon = null;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }

    /**
     * Returns the meta-data drawable id only if it resolves; otherwise it returns a fixed
     * drawable, so the builder always gets a valid small icon.
     */
    private static int getSmallIcon(Context context){
        int icon = -1;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        try {
                            int icid = applicationInfo.metaData.getInt(SMALL_ICON);
                            // A missing key gives id 0, for which getDrawable throws
                            // Resources.NotFoundException, handled below as no icon.
                            if(context.getResources().getDrawable(icid) != null)
                            {
                                icon = icid;
                            }
                        } catch (Exception ex) {
                            icon = -1;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(icon == -1)
        {
            icon = R.drawable.common_google_signin_btn_icon_disabled;
        }
        return icon;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG,"This is Token "+token);
    }
}
