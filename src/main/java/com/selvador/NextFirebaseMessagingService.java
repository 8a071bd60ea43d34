/*
 * Handles incoming Firebase Cloud Messaging messages on top of Leanplum's push service.
 * onMessageReceived first lets Leanplum process the message, then reads its data map. Messages
 * whose origin is helpshift are forwarded to Helpshift as intent extras, and messages carrying a
 * service key raise a notification of their own. sendNotification builds that notification with
 * icons looked up by name, uses a NotificationUtils channel on Android O and later, and sets a tap
 * action that opens GPActivity. The static wrappers log each external call; those tied to an SDK
 * skip it when DexBridge reports the SDK disabled and time it with StartTimeStats.
 */
package com.selvador;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.HelpshiftUnity;
import com.leanplum.LeanplumPushFirebaseMessagingService;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.LeanplumNotificationsBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

public class NextFirebaseMessagingService extends LeanplumPushFirebaseMessagingService {

    private static final String TAG = "FCM Service";

    public NextFirebaseMessagingService() {
        // A constructor can run code before super() only inside the argument of its this(...)
        // call, so startInitMeasure runs there and the measurement covers the Leanplum service
        // constructor. The private constructor ignores the StartTimeStats it receives.
        this(startInitMeasure());
        StartTimeStats.getInstance().stopMeasure("Lcom/selvador/NextFirebaseMessagingService;-><init>()V");
    }

    private NextFirebaseMessagingService(StartTimeStats stats) {
        super();
    }

    // Logs the construction and starts its measurement before the super constructor runs
    private static StartTimeStats startInitMeasure() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/selvador/NextFirebaseMessagingService;-><init>()V");
        StartTimeStats instance = StartTimeStats.getInstance();
        Logger.d("Leanplum|SafeDK: Execution> Lcom/selvador/NextFirebaseMessagingService;-><init>()V");
        // Starts the constructor measurement under the com.leanplum key; the returned instance
        // serves only as the argument of the this(...) call.
        DexBridge.startMeasureIfSDKEnabled("com.leanplum|Lcom/selvador/NextFirebaseMessagingService;-><init>()V");
        return instance;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Leanplum's handling runs first. When com.leanplum is disabled it is skipped, but
        // Helpshift forwarding and the service notification below still run.
        safedk_LeanplumPushFirebaseMessagingService_onMessageReceived_7be3ed2926cad0049bc686f6593990c1(this, remoteMessage);
        // Helpshift pushes have an 'origin' key with the value = 'helpshift'

        Map<String,String> data = safedk_RemoteMessage_getData_9d251b7910efb1204077739c0aa86d5d(remoteMessage);

        // One message can match both checks: with origin helpshift and a service key, it goes to
        // Helpshift and also raises a notification here.
        String origin = data.get("origin");
        // The comparison is exact and case-sensitive, so an origin of Helpshift with a capital H
        // is not forwarded.
        if ((origin != null) && (origin.equals("helpshift"))) {
            Intent intent = new Intent();

            Bundle extras = new Bundle();
            // Every data entry becomes a string extra. For example, {origin=helpshift, alert=Hi}
            // gives an intent whose extras hold those same two strings, so Helpshift sees the
            // message's keys.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            safedk_Intent_putExtras_42642d73f7d46c78fd467aa967dca426(intent, extras);

            safedk_HelpshiftUnity_handlePush_2d04a67d501ce44a7ed63e8ce62a3915(this, intent);
        }

        // Only messages with a 'service' key raise a notification here
        String service = data.get("service");
        if (service != null) {
            sendNotification(data);
        }
    }

    private void sendNotification(Map<String,String> data) {
        // FLAG_ACTIVITY_SINGLE_TOP makes a tap reuse GPActivity when it is already on top of its
        // task, delivering the intent through onNewIntent instead of creating another instance.
        Intent intent = new Intent(this, GPActivity.class);
        safedk_Intent_setFlags_c9741ede8d18c2a93a7c15cde8d92cfb(intent, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification from this method shares
        // one PendingIntent, which is updated in place rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Either value is null when its key is missing, leaving the notification without a title
        // or without text.
        String alert = data.get("alert");
        String origin = data.get("origin");

        Context context = getApplicationContext();
        // getIdentifier reports a missing resource by returning 0, not by throwing, so app_icon
        // is taken when it returns 0.
        int smallNotifIcon = 0;
        try {
            smallNotifIcon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        if (smallNotifIcon == 0) {
            // Example: with no drawable named notification_icon, the first lookup yields 0 and
            // this lookup supplies app_icon instead.
            smallNotifIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }

        int largeNotifIcon = 0;
        try {
            largeNotifIcon = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.getMessage());
            largeNotifIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = null;

        // On Android O and later the channel governs sound and importance, so the default sound
        // URI is set only on the older builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // build for android O and up then it requires channels and channel id set
            NotificationUtils notificationUtils = new NotificationUtils(this);
            notificationUtils.createChannels();
            // The channel id is the package name taken from NotificationUtils. Registering a
            // channel again with an existing id does not create a second channel.
            notificationBuilder = new Notification.Builder(context ,  notificationUtils.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(smallNotifIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeNotifIcon))
                    .setContentTitle(origin)
                    .setContentText(alert)
                    .setAutoCancel(true)
                    .setChannelId(notificationUtils.NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent);
        }else{
            // build for android below O
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(smallNotifIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeNotifIcon))
                    .setContentTitle(origin)
                    .setContentText(alert)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id handed over here is always 0.
        LeanplumNotificationsBridge.notificationManagerNotify(notificationManager, 0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Forwards the push intent only when com.helpshift is enabled, timing the call; otherwise
     * Helpshift never sees the message.
     */
    public static void safedk_HelpshiftUnity_handlePush_2d04a67d501ce44a7ed63e8ce62a3915(Context context, Intent intent) {
        Logger.d("HelpShift|SafeDK: Call> Lcom/helpshift/HelpshiftUnity;->handlePush(Landroid/content/Context;Landroid/content/Intent;)V");
        if (!DexBridge.isSDKEnabled("com.helpshift")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.helpshift",
                "Lcom/helpshift/HelpshiftUnity;->handlePush(Landroid/content/Context;Landroid/content/Intent;)V");
        HelpshiftUnity.handlePush(context, intent);
        instance.stopMeasure("Lcom/helpshift/HelpshiftUnity;->handlePush(Landroid/content/Context;Landroid/content/Intent;)V");
    }

    /**
     * The Intent wrappers have no SDK check or timing. For a null intent they return
     * DexBridge.generateEmptyObject's result; otherwise they call the Intent method directly and
     * return its result.
     */
    public static Intent safedk_Intent_putExtras_42642d73f7d46c78fd467aa967dca426(Intent intent, Bundle extras) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtras(Landroid/os/Bundle;)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.putExtras(extras);
    }

    public static Intent safedk_Intent_setFlags_c9741ede8d18c2a93a7c15cde8d92cfb(Intent intent, int flags) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->setFlags(I)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.setFlags(flags);
    }

    /**
     * service must be a NextFirebaseMessagingService, or the cast throws ClassCastException. Going
     * through callSuperOnMessageReceived reaches Leanplum's handler, whereas calling
     * service.onMessageReceived would re-enter this class's override and recurse.
     */
    public static void safedk_LeanplumPushFirebaseMessagingService_onMessageReceived_7be3ed2926cad0049bc686f6593990c1(LeanplumPushFirebaseMessagingService service,
            RemoteMessage remoteMessage) {
        Logger.d("Leanplum|SafeDK: Call> Lcom/leanplum/LeanplumPushFirebaseMessagingService;->onMessageReceived(Lcom/google/firebase/messaging/RemoteMessage;)V");
        if (!DexBridge.isSDKEnabled("com.leanplum")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.leanplum",
                "Lcom/leanplum/LeanplumPushFirebaseMessagingService;->onMessageReceived(Lcom/google/firebase/messaging/RemoteMessage;)V");
        ((NextFirebaseMessagingService) service).callSuperOnMessageReceived(remoteMessage);
        instance.stopMeasure("Lcom/leanplum/LeanplumPushFirebaseMessagingService;->onMessageReceived(Lcom/google/firebase/messaging/RemoteMessage;)V");
    }

    /**
     * Returns a raw Map that the caller assigns to Map<String,String>. When Firebase Messaging is
     * disabled, the caller gets DexBridge.generateEmptyObject's result instead of the message
     * data.
     */
    public static Map safedk_RemoteMessage_getData_9d251b7910efb1204077739c0aa86d5d(RemoteMessage remoteMessage) {
        Logger.d("FirebaseCloudMessaging|SafeDK: Call> Lcom/google/firebase/messaging/RemoteMessage;->getData()Ljava/util/Map;");
        if (!DexBridge.isSDKEnabled("com.google.firebase.messaging")) {
            return (Map) DexBridge.generateEmptyObject("Ljava/util/Map;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.google.firebase.messaging",
                "Lcom/google/firebase/messaging/RemoteMessage;->getData()Ljava/util/Map;");
        Map<String, String> data = remoteMessage.getData();
        instance.stopMeasure("Lcom/google/firebase/messaging/RemoteMessage;->getData()Ljava/util/Map;");
        return data;
    }

    private void callSuperOnMessageReceived(RemoteMessage remoteMessage) {
        // A static wrapper cannot use super, so this private instance method exposes the
        // superclass handler to it.
        super.onMessageReceived(remoteMessage);
    }
}
