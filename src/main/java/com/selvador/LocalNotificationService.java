/*
 * Schedules and shows local notifications. scheduleNotification saves each notification as JSON in
 * the "schedule" preferences under its id and sets an RTC_WAKEUP alarm whose PendingIntent starts
 * this service. onStartCommand takes a wake lock and runs PollTask, which reads the extras off the
 * main thread, removes the saved entry, posts the notification and stops the service; onDestroy
 * then releases the lock. The id is the key of the saved entry, the request code of both
 * PendingIntents and the id of the posted notification. Nothing is scheduled unless
 * isNotificationEnabled reports true.
 */
package com.selvador;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService extends Service
{
    static final String TAG = "LocalNotificationSvc";
    /**
     * Held from the first onStartCommand until onDestroy, so the device stays awake while PollTask
     * posts the notification.
     */
    PowerManager.WakeLock mWakeLock;

    /**
     * The method and field names that isNotificationEnabled looks up on AppOpsManager by
     * reflection.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // One wake lock per service instance: a second start while it is held keeps it, so
        // onDestroy's single release frees it.
        if (mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
        }

        // The service and the alarm's intent are the task's two params, and doInBackground reads
        // them back by position.
        new PollTask().execute(this, intent);

        // Not sticky: the service is not restarted if it is killed before the notification is posted.
        return START_NOT_STICKY;
    }

    /**
     * Does the work for one alarm off the main thread, then calls stopSelf from onPostExecute on
     * the main thread.
     */
    private class PollTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {

            Context         ctx = (Context) params[0];
            Intent          intent = (Intent)params[1];
            String          msg = safedk_Intent_getStringExtra_e28799f1590802680b96e7acc3c42412(intent, "message");

            safedk_Intent_getStringExtra_e28799f1590802680b96e7acc3c42412(intent, "userData");
            int id = safedk_Intent_getIntExtra_97da7053a853e359d46ad61039c31a36(intent, "id", 0);

            // Removes the record that scheduleNotification stored for this id (key "7" for id 7),
            // so only notifications that have not yet fired stay saved.
            LocalNotificationService.this.getSharedPreferences("schedule", Context.MODE_PRIVATE).edit().remove("" + id).apply();

            // The app's label becomes the title and the message extra becomes the body.
            postNotification(ctx, getApplicationName(ctx), msg, id);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            stopSelf();
        }

        /**
         * Returns 0 for a null intent; with the default of 0 used here, that is the same result as
         * a missing extra.
         */
        public static int safedk_Intent_getIntExtra_97da7053a853e359d46ad61039c31a36(Intent intent, String name, int defaultValue) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getIntExtra(Ljava/lang/String;I)I");
            if (intent == null) {
                return 0;
            }
            return intent.getIntExtra(name, defaultValue);
        }

        /**
         * For a null intent, returns the empty String object DexBridge generates instead of
         * throwing.
         */
        public static String safedk_Intent_getStringExtra_e28799f1590802680b96e7acc3c42412(Intent intent, String name) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getStringExtra(Ljava/lang/String;)Ljava/lang/String;");
            if (intent == null) {
                return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
            }
            return intent.getStringExtra(name);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the lock taken in the first onStartCommand.
        mWakeLock.release();
    }



    /**
     * Posting again with the same id replaces the earlier notification.
     */
    public static void postNotification(Context ctx, String title, String message, int id) {

        // Tapping starts GPActivity with a MAIN launcher intent. FLAG_ACTIVITY_CLEAR_TOP brings an
        // existing instance forward by clearing the activities above it.
        Intent myIntent = new Intent(ctx, GPActivity.class);

        safedk_Intent_setAction_93e98bf38d6b42cf221406daa2001971(myIntent, Intent.ACTION_MAIN);
        safedk_Intent_addCategory_3528dcb40e06aaf0fec96938958b295d(myIntent, Intent.CATEGORY_LAUNCHER);
        safedk_Intent_addFlags_0e74ef143ff6b4db2d2ac3ec8bd8b4df(myIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the id as request code gives each notification its own tap intent, and
        // FLAG_ONE_SHOT lets that intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, id, myIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Both icons are found by resource name at run time; getIdentifier gives 0 when no
        // drawable has that name.
        int icon = ctx.getResources().getIdentifier("notification_icon", "drawable", ctx.getPackageName());

        // setAutoCancel removes the notification once it is tapped, and the default notification
        // sound plays when it is posted.
        Notification.Builder notifBuilder = new Notification.Builder(ctx)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("app_icon", "drawable", ctx.getPackageName())))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(id, notifBuilder.build());
    }

    /**
     * Does nothing unless notifications are allowed for the app. The record holds id, stime,
     * message and userData as JSON under key "" + id. If JSONException is thrown, the record is
     * not saved, but the alarm is still set.
     */
    public static void scheduleNotification(Context ctx, int id, String msg, String userData, long stime) {

        if(isNotificationEnabled(ctx)) {

            try {
                JSONObject jso = new JSONObject();

                jso.put("id", id);
                jso.put("stime", stime);
                jso.put("message", msg);
                jso.put("userData", userData);

                // apply writes to disk asynchronously, so this call does not block on storage.
                ctx.getSharedPreferences("schedule", Context.MODE_PRIVATE).edit().putString("" + id, jso.toString()).apply();
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }

            setAlarm(ctx, id, msg, userData, stime);
        }
    }

    /**
     * stime is wall-clock milliseconds, as RTC_WAKEUP expects. The extras are copied onto the
     * intent that PollTask later reads.
     */
    public static void setAlarm(Context ctx, int id, String msg, String userData, long stime) {

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(ctx, LocalNotificationService.class);
        safedk_Intent_putExtra_b31e690a1e346846dff74fe73f780049(notificationIntent, "id", id);
        safedk_Intent_putExtra_123208af15330635a9d4be1224cecaa0(notificationIntent, "message", msg);
        safedk_Intent_putExtra_123208af15330635a9d4be1224cecaa0(notificationIntent, "userData", userData);
        safedk_Intent_putExtra_f1e169391f173626a11d183d78082e66(notificationIntent, "stime", stime);

        // The id is the request code, so each id gets its own alarm. Extras take no part in
        // PendingIntent matching, so FLAG_UPDATE_CURRENT puts the new extras into an existing one.
        PendingIntent pi = PendingIntent.getService(ctx, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling first clears any alarm still pending for this PendingIntent before the new
        // time is set.
        alarmManager.cancel(pi);
        alarmManager.set(AlarmManager.RTC_WAKEUP, stime, pi);

    }

    /**
     * Resolves the app label through its resource id from ApplicationInfo.
     */
    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }


    /**
     * On API 19 and later, asks AppOpsManager by reflection whether OP_POST_NOTIFICATION is
     * allowed for this uid and package. Any reflection failure is logged and counts as disabled.
     * Below API 19 it always returns true.
     */
    public static boolean isNotificationEnabled(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
                // Reads the static field's value; Field.get ignores its argument for static
                // fields.
                int value = (int)opPostNotificationValue.get(Integer.class);
                // Any mode other than MODE_ALLOWED means notifications are blocked.
                return ((int)checkOpNoThrowMethod.invoke(appOps,value,uid,pkg)==AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFoundException " + e.getStackTrace());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "NoSuchMethodException" + e.getStackTrace());
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "NoSuchFieldException" + e.getStackTrace());
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException" + e.getStackTrace());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException" + e.getStackTrace());
            }
            return false;
        }
        else return true;
    }

    /**
     * Like each Intent wrapper below, logs the call and returns an empty Intent from DexBridge for
     * a null intent instead of throwing. Otherwise it returns what the Intent method returns.
     */
    public static Intent safedk_Intent_addCategory_3528dcb40e06aaf0fec96938958b295d(Intent intent, String category) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addCategory(Ljava/lang/String;)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.addCategory(category);
    }

    public static Intent safedk_Intent_addFlags_0e74ef143ff6b4db2d2ac3ec8bd8b4df(Intent intent, int flags) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addFlags(I)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.addFlags(flags);
    }

    public static Intent safedk_Intent_putExtra_123208af15330635a9d4be1224cecaa0(Intent intent, String name, String value) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtra(Ljava/lang/String;Ljava/lang/String;)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.putExtra(name, value);
    }

    public static Intent safedk_Intent_putExtra_b31e690a1e346846dff74fe73f780049(Intent intent, String name, int value) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtra(Ljava/lang/String;I)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.putExtra(name, value);
    }

    public static Intent safedk_Intent_putExtra_f1e169391f173626a11d183d78082e66(Intent intent, String name, long value) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtra(Ljava/lang/String;J)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.putExtra(name, value);
    }

    public static Intent safedk_Intent_setAction_93e98bf38d6b42cf221406daa2001971(Intent intent, String action) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->setAction(Ljava/lang/String;)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.setAction(action);
    }


    /**
     * Returning null refuses binding, so the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
