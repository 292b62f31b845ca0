/*
 * Receives push messages for the app, turning data payloads into system notifications and storing
 * refreshed device tokens in shared preferences. onMessageReceived reads body, sender_id and type,
 * and skips a chat message from the opponent whose chat is open. buildIntent then maps the type to
 * a target screen and, for profile and chat types, starts caching the sender's profile locally.
 * sendNotification posts a grouped notification with a summary on Android N and later, and a
 * single notification before that. Both paths create the channel first and use random ids from
 * generateUniqueId so notifications and pending intents stay distinct.
 */
package com.galbeto.kafe.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.SplashActivity;
import com.galbeto.kafe.Views.ChatActivity;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.litepal.crud.DataSupport;

public class PushService extends FirebaseMessagingService  {

    static final String SUMMARY_ID = "sum_id";
    /**
     * Shared by each message notification and the summary so the system bundles them together.
     */
    static final String GROUP_KEY_MSGS = "group_key_notifications";
    static final String CHANNEL_ID = "channel_id1";

    @Override
    public void onNewToken(@NonNull String deviceToken) {
        super.onNewToken(deviceToken);
        // The token is only stored under "newDeviceToken" here; nothing in this method sends it to
        // the server.
        UserAccount.getInstance().getSharedPreferences().edit().putString("newDeviceToken", deviceToken).apply();
    }

    /**
     * Overwritten with a random id on every grouped notification, so 100 holds only until the
     * first one.
     */
    private static int notifyId = 100;
    private static List<String> messages;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        if(messages == null) {
            messages = new ArrayList<>();
        }

        String body = null;
        String senderId = null;
        String type = null;
        // Keys that are absent stay null, and the null checks below then decide whether anything
        // is shown.
        if(message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            if(data.containsKey("body")) {
                body = data.get("body");
            }
            if(data.containsKey("sender_id")) {
                senderId = data.get("sender_id");
            }

            if(data.containsKey("type")) {
                type = data.get("type");
            }

        }

        // Nothing is shown without both body and type. A "message" with a sender notifies only
        // when no chat is open or the open chat is with someone else. Other types, or a message
        // without sender_id, always notify.
        if(body != null && type != null) {
            if(senderId != null && type.equals("message")) {
                if(ChatActivity.currentOpponentId == null) {
                    sendNotification(body, buildIntent(senderId, type));
                } else if(!ChatActivity.currentOpponentId.equals(senderId)) {
                    sendNotification(body, buildIntent(senderId, type));
                }
            } else {
                sendNotification(body, buildIntent(senderId, type));
            }
        }
    }

    /**
     * type must be non-null, which the caller's check ensures. SHOULD_HIDE_CROSS_CHAT is true
     * unless the user is paid and the type is "like". A paid user with "like" gets false; an
     * unpaid user, or any "mutual", gets true.
     */
    private Intent buildIntent(String senderId, String type) {
        if(type.equals("like") || type.equals("mutual")) {
            Intent intent = new Intent(this, UserProfileActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("ID", senderId);
            bundle.putBoolean("SHOULD_HIDE_CROSS_CHAT",
                    !UserAccount.getInstance().getCurrentUser().isPaid() || !type.equals("like"));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The profile fetch starts while the intent is built, so it runs in the background
            // alongside showing the notification.
            checkIfUserExistsLocally(senderId);
            return intent;

        } else if(type.equals("message")) {
            Intent intent = new Intent(this, ChatActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("TYPE", type);
            bundle.putString("OPPONENT_ID", senderId);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            checkIfUserExistsLocally(senderId);
            return intent;
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }
    }

    /**
     * Path for versions before N. The random request code keeps each PendingIntent separate, so a
     * new notification does not reuse the extras of an earlier one, and FLAG_ONE_SHOT lets it fire
     * only once.
     */
    private void sendSingleNotification(String messageBody, Intent intent) {

        int uniqueId = generateUniqueId();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                uniqueId, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.kafe_logo)
                .setContentTitle("1Kafe")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));


        createChannel();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Wrapping the builder in BigTextStyle lets long bodies expand when the notification is
        // pulled down.
        notificationManager.notify(uniqueId, new NotificationCompat.BigTextStyle(notificationBuilder).bigText(messageBody).build());
    }

    /**
     * Version N is API 24, where grouped notifications with a summary are supported.
     */
    private void sendNotification(String messageBody, Intent intent) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sendGroupNotification(messageBody, intent);
        } else {
            sendSingleNotification(messageBody, intent);
        }
    }


    /**
     * Posts two notifications: this message under a fresh random id, and a summary under the fixed
     * id 99. Each call replaces the summary, so the group has one summary over all its messages.
     */
    private void sendGroupNotification(String messageBody, Intent intent) {
        notifyId = generateUniqueId();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notifyId, intent, PendingIntent.FLAG_ONE_SHOT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(intent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.kafe_logo)
                .setContentIntent(pendingIntent)
                .setContentTitle("1Kafe")
                .setContentText(messageBody)
                .setGroup(GROUP_KEY_MSGS)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .build();

        // Auto-cancel is added to the built notification's flags, so tapping it removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification summaryNotification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle("1Kafe")
                .setContentText("New messages")
                .setSmallIcon(R.drawable.kafe_logo)
                .setStyle(new NotificationCompat.InboxStyle().setSummaryText("New Messages"))
                .setGroup(GROUP_KEY_MSGS)
                .setGroupSummary(true)
                .setSound(defaultSoundUri)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .build();

        // From Android O on, a notification posted to a channel that does not exist is not shown,
        // so the channel is created before notify. Creating an existing channel again does not add
        // a second one.
        createChannel();


        notificationManager.notify(notifyId, notification);
        notificationManager.notify(99, summaryNotification);

    }


    private void createChannel() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "1Kafe",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * LitePal query on the userid column that returns the first cached match, or null when none
     * exists.
     */
    private User findUser(String userId) {
        List<User> users = DataSupport.where("userid = ?", userId).find(User.class);
        if(users.size() > 0)
            return users.get(0);
        return null;
    }

    /**
     * Goes to the network only when the sender has no cached profile.
     */
    private void checkIfUserExistsLocally(String userId) {
        User user = findUser(userId);
        if(user != null) {
            return;
        } else {
            fetchUser(userId);
        }
    }

    /**
     * Hashes a random UUID string and removes the minus sign so the id is not negative. A hash of
     * -123456 becomes "-123456", then "123456", then 123456.
     */
    public static int generateUniqueId(){
        UUID idOne = UUID.randomUUID();
        String str = ""+idOne;
        int uid = str.hashCode();
        String filterStr = ""+uid;
        str = filterStr.replaceAll("-", "");
        return Integer.parseInt(str);
    }

    /**
     * The body is read before the status is checked. Only a successful reply is parsed into the
     * local profile store, and parse errors are printed. A network failure does nothing, so a
     * later notification from the same sender tries again.
     */
    private void fetchUser(String postUserId) {

        ApiService.getInstance().getUserById(postUserId, UserAccount.getInstance().getAccessToken(),
                new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {

                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String json = response.body().string();
                        if(response.isSuccessful()) {
                            try {
                                JSONParser.parseChatUserProfile(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

}
