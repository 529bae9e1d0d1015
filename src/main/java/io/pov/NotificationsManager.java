/*
 * Turns incoming push intents into status-bar notifications and then re-sends each handled push as
 * an in-app broadcast. The open_view extra selects one of two notification ids. Activity-type
 * pushes append their message to a list kept in preferences and show the whole list in inbox
 * style. Ping pushes update a requester list and show a count-based title. dismissNotifications
 * cancels a notification and, for the activity id, empties the stored list, so the two paths share
 * that preference entry.
 */
package io.pov;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import io.pov.activities.CaptureActivity;
import io.pov.activities.MainActivity;
import io.pov.data.Contact;
import io.pov.data.ContactsManager;
import io.pov.data.SessionManager;
import io.pov.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationsManager {

    /**
     * Action and category of the broadcast sent at the end of showPushNotification, so in-app
     * receivers can react to the push.
     */
    public static final String BROADCAST_ACTION = "io.pov.PUSH_NOTIFICATION_ACTION";

    public static final String BROADCAST_CATEGORY = "io.pov.PUSH_NOTIFICATION_CATEGORY";

    /**
     * These two values are also used as notification ids and PendingIntent request codes, so each
     * type has only one notification slot.
     */
    public static final int TYPE_RECENT_ACTIVITY = 1;

    public static final int TYPE_PING = 2;

    // values of the open_view extra in push notifications

    public static final int POV_REQUEST = 1;

    public static final int POV_REQUEST_RESPONSE = 2;

    public static final int NEW_FOLLOWER = 3;

    public static final int FACEBOOK_FRIEND_SIGNUP = 4;

    public static final int POV_LIKE = 6;

    public static final int POV_UPLOAD_STATUS_ID = 100;

    /**
     * Preference key for the activity message list, which is kept newest first.
     */
    private static final String ACTIVITY_MESSAGES_KEY = "activity_messages";

    private static final String TAG = NotificationsManager.class.getSimpleName();

    @SuppressWarnings("deprecation")
    public static void showPushNotification(Context context, Intent intent) {
        if (intent.hasExtra("open_view")) {

            // If user is not logged-in then do not display the notification
            SessionManager sessionManager = new SessionManager(context);
            if (sessionManager.getUserId() == 0)
                return;

            // notificationId is both the notification id and the PendingIntent request code. Only 1
            // (activity) and 2 (ping) reach notify.
            int notificationId = TYPE_RECENT_ACTIVITY;

            // user_id, open_view and view_subtype must be numeric strings. Integer.parseInt throws
            // NumberFormatException on null or non-numeric input, and that aborts the whole
            // handling.
            int user_id = Integer.parseInt(intent.getStringExtra("user_id"));
            String user_name = intent.getStringExtra("user_name");
            String message = intent.getStringExtra("message");
            int type = Integer.parseInt(intent.getStringExtra("open_view"));
            // Subtype defaults to 0 and is only used for logging.
            int subtype = 0;
            if (intent.hasExtra("view_subtype")) {
                subtype = Integer.parseInt(intent.getStringExtra("view_subtype"));
            }

            Log.v(TAG, "Building notification for type " + type + ", subtype " + subtype);

            // Trace: open_view "1" becomes a ping notification with id 2. Values "2", "3", "4" and
            // "6" store the message and keep id 1. Anything else, including 5, returns.
            switch (type) {
                case POV_REQUEST:
                    notificationId = TYPE_PING;
                    break;

                case POV_REQUEST_RESPONSE:
                case NEW_FOLLOWER:
                case FACEBOOK_FRIEND_SIGNUP:
                case POV_LIKE:
                    // Storing before building means the new message is already in the list read
                    // below.
                    pushNotificationMessage(context, message);
                    break;

                default:
                    return;
            }

            // launch notification
            if (notificationId == TYPE_RECENT_ACTIVITY) {
                
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                ArrayList<String> activityMessages = getActivityMessages(context);
                for (String msg : activityMessages) {
                    style.addLine(msg);
                }
                // The count is the size of the stored list. For example, with three undismissed
                // messages the title reads "3 new notifications".
                style.setBigContentTitle(String.format("%d new notifications", activityMessages.size()));
                
                Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(String.format("%d new notifications", activityMessages.size()))
                    .setContentText("Tap to see")
                    .setTicker(activityMessages.get(0))
                    .setSound(notificationSound())
                    .setStyle(style)
                    .build();
                    
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("open_page", MainActivity.PAGE_POSITION_NOTIFICATIONS);
                // unique action so each PendingIntent stays distinct
                notificationIntent.setAction(String.valueOf(Math.random()));

                notification.contentIntent = PendingIntent.getActivity(context, notificationId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.when = System.currentTimeMillis();
                // FLAG_AUTO_CANCEL removes the notification when tapped; FLAG_ONLY_ALERT_ONCE
                // stops re-alerting when the same id is updated.
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

                // default vibration and lights, custom sound
                notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                // The defaults omit DEFAULT_SOUND so this custom sound is not overridden.
                notification.sound = notificationSound();

                NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Reusing id 1 replaces the existing activity notification instead of stacking a
                // new one.
                mNotificationManager.notify(notificationId, notification);

                io.pov.data.NotificationsManager notificationsManager = new io.pov.data.NotificationsManager(
                    context);
                // Asks the data-layer NotificationsManager (a different class with the same simple
                // name) to fetch notifications after the alert is posted.
                notificationsManager.fetchNotifications();

            } else if (notificationId == TYPE_PING) {
                // number of users who have pinged
                int total = updateRequesters(context, user_id);
                
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText("Tap to take a photo");

                String title;
                if (total > 1) {
                    title = String.format("%s +%d %s pinged you", user_name, total - 1,
                        total == 2 ? "other" : "others");
                } else {
                    title = String.format("%s pinged you", user_name);
                }
                builder.setContentTitle(title);
                builder.setTicker(title);
                
                Notification notification = builder.build();

                // Tapping a ping notification opens the capture screen rather than MainActivity.
                Intent notificationIntent = new Intent(context, CaptureActivity.class);
                // unique action so each PendingIntent stays distinct
                notificationIntent.setAction(String.valueOf(Math.random()));

                notification.contentIntent = PendingIntent.getActivity(context, notificationId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.when = System.currentTimeMillis();
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

                // default vibration and lights, custom sound
                notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                notification.sound = notificationSound();

                NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Reusing id 2 collapses repeated pings into one notification.
                mNotificationManager.notify(notificationId, notification);
            }

            // pass the push on as a broadcast
            Intent bcintent = new Intent();
            bcintent.setAction(BROADCAST_ACTION);
            bcintent.addCategory(BROADCAST_CATEGORY);
            bcintent.setPackage(context.getPackageName());
            bcintent.putExtras(intent);
            context.sendBroadcast(bcintent);
        }
    }

    /**
     * Looks up the pinging user in contacts. A known contact is moved to the front of the stored
     * requester list, with an existing entry removed via indexOf, which relies on Contact.equals,
     * so it is never listed twice. An unknown sender only sets the stored count to the list size
     * plus one. The return value is getRequestsCount() read after fetchRequestsCount().
     */
    private static int updateRequesters(Context context, int user_id) {
        ContactsManager contactsMgr = new ContactsManager(context);
        Contact requester = contactsMgr.get(user_id);
                
        io.pov.data.NotificationsManager nm = new io.pov.data.NotificationsManager(context);
        List<Contact> requesters = nm.getRequesters();
        // A missing stored list is treated as empty, so the first known requester gives a
        // one-element list.
        if (requesters == null) {
            requesters = new ArrayList<Contact>();
        }
        
        if (requester != null) {
            int idx = requesters.indexOf(requester);
            if (idx >= 0) {
                requesters.remove(idx);
            }
            
            // move requester to front of list
            requesters.add(0, requester);
            nm.setRequesters(requesters);
        
        } else {
            // unknown requester: only bump the count
            nm.setRequestersCount(requesters.size() + 1);
        }
        nm.fetchRequestsCount();
        
        return nm.getRequestsCount();
    }

    /**
     * Cancels the notification with the given id. For the activity id it also empties the stored
     * messages, so the next activity push starts again at "1 new notifications".
     */
    public static void dismissNotifications(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
        
        if (notificationId == TYPE_RECENT_ACTIVITY) {
            clearNotificationMessages(context);
        }
    }

    private static Uri notificationSound() {
        // Builds an android.resource URI from the package name and the raw resource id.
        return Uri.parse("android.resource://io.pov/" + R.raw.notification_sound);
    }
    
    private static void pushNotificationMessage(Context context, String message) {
        // Reads the whole list, inserts at index 0 and writes it back, so the stored order is
        // always newest first.
        ArrayList<String> messages = getActivityMessages(context);
        messages.add(0, message);
        CommonUtil.setStringArrayPref(context, ACTIVITY_MESSAGES_KEY, messages);
    }
    
    private static void clearNotificationMessages(Context context) {
        ArrayList<String> messages = new ArrayList<String>();
        CommonUtil.setStringArrayPref(context, ACTIVITY_MESSAGES_KEY, messages);
    }
    
    private static ArrayList<String> getActivityMessages(Context context) {
        return CommonUtil.getStringArrayPref(context, ACTIVITY_MESSAGES_KEY);
    }
}
