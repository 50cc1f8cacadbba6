/*
 * Registers the app with GCM and turns incoming GCM messages into either a listener callback or a
 * system notification. requestRegistration fetches a token on a background thread, then on the
 * main thread offers it to the client; if the client does not claim it, the token is saved to
 * SharedPreferences and announced by a local broadcast on getResultAction. handleReceivedMessage
 * hops to the main thread and offers the message to the client. If the client does not take it,
 * the message goes to the listener while an activity is current, and otherwise to showNotification
 * on a background thread, which builds the notification from parsePayload. All state is static, so
 * createInstance must supply the context and sender ID before registration or stored-token reads
 * can work.
 */
package com.ralnevan.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.google.android.gms.iid.InstanceID;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage GCM notifications.
 */
public class GcmNotifier {
	/**
	 * Get the action of the local broadcast sent on registration.
	 * @return result broadcast action
	 */
    public static String getResultAction() { return GcmNotifier.class.getCanonicalName() + ".Result"; }

    /**
     * Built once by createInstance; because every field is static, later createInstance calls only
     * replace the context and sender ID.
     */
    private static GcmNotifier instance = null;

    /**
     * Shared by the static methods: registration and getStoredRegistrationId read appContext,
     * while receiveContext holds the context of the most recently received message.
     */
    private static Context appContext = null;
    private static Context receiveContext = null;
    private static String senderId = null;

    /**
     * Receives messages only while Ralnevan reports a current activity; if it is null, such
     * messages are dropped.
     */
    private static RemoteNotification.RemoteNotificationListener listener = null;

    /**
     * When set, it gets the first chance at each token and message; returning true from
     * handleRegistration or handleMessage skips all default handling. It can also alter every
     * built notification.
     */
    private static RemoteNotification.RemoteNotificationClient client = null;

	/**
	 * Set remote notification listener.
	 * @param l
	 *            remote notification listener
	 */
    public static void setListener(RemoteNotification.RemoteNotificationListener l) {
        listener = l;
    }

	/**
	 * Set remote notification client.
	 * @param c
	 *            remote notification client
	 */
    public static void setClient(RemoteNotification.RemoteNotificationClient c) {
        client = c;
    }

    /**
     * Creates the singleton instance.
     *
     * @param context
     *            the application context
     * @param gcmSenderId
     *            the GCM Sender ID
     */
    public static void createInstance(Context context, String gcmSenderId) {
        // The constructor and the else branch set the same static fields, so the only difference
        // is whether an instance object is created.
        if (instance == null) {
            instance = new GcmNotifier(context, gcmSenderId);
        } else {
            appContext = context;
            senderId = gcmSenderId;
        }
    }

	/**
	 * Get singleton notifier instance.
	 * @return the notifier instance
	 */
    public static GcmNotifier getInstance() {
        // Can return null before createInstance runs, so callers must check, as IIDListenerService
        // does.
        if (instance == null) {
            Logger.warn("RemoteNotificationController", "instance is null. please use the after createInstance method.");
        }

        return instance;
    }

    private GcmNotifier(Context context, String gcmSenderId) {
        appContext = context;
        senderId = gcmSenderId;
    }

    /**
     * Requests registration again after the token was refreshed.
     */
    public final void refreshRegistration() {
        // A refreshed token follows the same path as a first registration.
        requestRegistration();
    }

    /**
     * Registers application with GCM.
     */
    public final void requestRegistration() {
        // The token fetch blocks, so it runs in doInBackground, and onPostExecute delivers the
        // result on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected final String doInBackground(Void... params) {
                return fetchRegistrationToken();
            }

            @Override
            protected final void onPostExecute(String registrationId) {
                // A failed fetch yields null, so nothing is stored or broadcast and the previously
                // stored token stays.
                if ((null != registrationId) && !registrationId.isEmpty()) {
                    // The token is wrapped in a REGISTRATION intent with a registration_id extra,
                    // which is the form handed to client.handleRegistration.
                    Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
                    intent.putExtra("registration_id", registrationId);

                    if ((null != client) && client.handleRegistration(appContext, intent)) {
                        Logger.debug("RemoteNotificationController", "RemoteNotificationClient.handleRegistration is invoked and returns true:"
                                + String.valueOf(client) + ":" + String.valueOf(appContext) + ":" + intent);

                        return;
                    }

                    setRegistration(registrationId);
                }
            }

            private String fetchRegistrationToken() {
                try {
                    InstanceID instanceID = InstanceID.getInstance(appContext);

                    // Requests a token for the configured sender with the "GCM" scope; any
                    // exception is logged and turned into null.
                    return instanceID.getToken(senderId, "GCM", null);
                } catch (Exception e) {
                    Logger.error("RemoteNotificationController", e.toString());

                    return null;
                }
            }
        }.execute();
    }

    /**
     * Sets GCM registration to SharedPreferences of application context.
     */
    private void setRegistration(String registrationId) {
         if (registrationId != null) {
             // The same preferences file and key are read by getStoredRegistrationId.
             SharedPreferences.Editor prefEditor = appContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit();
             prefEditor.putString("dm_registration", registrationId);
             // commit writes synchronously, so receivers of the broadcast below already see the
             // new value.
             prefEditor.commit();

             LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(GcmNotifier.getResultAction()).putExtra("event_type", "REGISTRATION"));
             Logger.debug("RemoteNotificationController", "GCM registration key set");
             Logger.verbose("RemoteNotificationController", "Registration ID set: " + registrationId);
        }
    }

    /**
     * Handles received messages.
     *
     * @param extras
     *            message contents
     */
    public static void handleReceivedMessage(Context context, final Bundle extras) {
         // Kept in a static field, so the posted runnable reads whatever context was stored last
         // when it runs.
         receiveContext = context;

         // The client, listener and current-activity checks all run on the main thread, whatever
         // thread delivered the message. A notification is then built on a background thread, as
         // it may download its icon.
         new Handler(Looper.getMainLooper()).post(new Runnable() {
             public final void run() {
                final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                intent.putExtras(extras);

                if ((null != client) && client.handleMessage(receiveContext, intent)) {
                    Logger.debug("RemoteNotificationController", "RemoteNotificationClient.handleMessage is invoked and returns true:"
                            + String.valueOf(client) + ":" + String.valueOf(receiveContext) + ":" + intent);

                    return;
                }

                // A deleted_messages event only reports that messages were lost, so it neither
                // notifies nor reaches the listener.
                String messageType = (String)intent.getExtras().get("message_type");
                if ((null != messageType) && messageType.equals("deleted_messages")) {
                    // Ignore the deleted messages event.
                } else {
                    // With no current activity a notification is shown; otherwise the listener
                    // handles the message, and with no listener the message is ignored.
                    if (null == Ralnevan.getCurrentActivity()) { // Was no foreground.
                        // Copied into a final local so the background task keeps this context even
                        // if a later message replaces receiveContext.
                        final Context notificationContext = receiveContext;
                        AsyncTask.execute(new Runnable() {
                            public final void run() {
                                showNotification(notificationContext, intent);
                            }
                        });
                    } else if (listener != null) {
                        listener.handleReceive(receiveContext, intent);
                    }
                }
            }
        });
    }

    /**
     * Gets GCM registration id from SharedPreferences of application context.
     *
     * @return GCM registration id
     */
    public static String getStoredRegistrationId() {
        // Returns an empty string, never null, when there is no context or no token has been
        // stored.
        String retVal = "";

        if (appContext != null) {
            retVal = appContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("dm_registration", "");

            if (retVal.length() > 0) {
                Logger.debug("RemoteNotificationController", "Got stored GCM registration key.");
            } else {
                Logger.debug("RemoteNotificationController", "No stored GCM registration key to be recovered.");
            }
        } else {
            Logger.debug("RemoteNotificationController", "Context == null");
        }

        return retVal;
    }

    /**
     * Shows a notification with the given content with PendingIntent to start
     * this app.
     *
     * @param intent
     *            intent to start activity
     */
    public static void showNotification(Context context, Intent intent) {
        CharSequence title = "";
        // If the application label cannot be read, the title stays empty and the notification is
        // still built.
        try {
        	if (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null) {
        		title = context.getPackageManager().getApplicationLabel(
        			context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)
        		);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        RemoteNotificationPayload payload = parsePayload(intent);
        // The payload message serves as both the ticker and the body text.
        String ticker = payload.getMessage();
        String message = payload.getMessage();

        int iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        // getIdentifier returns 0 for a missing resource, so "app_icon" is tried next; if neither
        // exists, no notification is shown at all.
        if (iconId == 0) {
        	// Fall back to the app_icon drawable
        	iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        if (iconId > 0) {
        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create intent to start app
            Intent relaunchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            relaunchIntent.putExtra("message", payload.getMessage());

            // The extras map is serialised back to a JSON string under "extras", the same shape
            // parsePayload reads.
            Map<String, String> payloadExtras = payload.getExtras();
            try {
	            JSONObject jsonExtras = new JSONObject();
	            for (String key : payloadExtras.keySet()) {
	            	jsonExtras.put(key, payloadExtras.get(key));
                }
                relaunchIntent.putExtra("extras", jsonExtras.toString());
        	} catch (JSONException e) {
			    e.printStackTrace();
			}
            // Using the current time as the request code gives each notification its own
            // PendingIntent, so a later message does not overwrite an earlier one's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), relaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create custom notification
            int imageId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            int titleId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            int messageId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            int timeId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
            int layoutId;
            String timeString;

            // For example, at a quarter past three in the afternoon the normal style shows "3:15
            // PM", while largeIcon shows the default locale's short date and time.
            if ("largeIcon".equals(payload.getStyle())) {
                layoutId = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
                timeString = DateFormat.getInstance().format(new Date());
            } else {
                layoutId = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
                timeString = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(System.currentTimeMillis()));
            }

            Notification notification;
            // The custom RemoteViews layout is used only when the SDK is Gingerbread or later, the
            // layout and all four view IDs exist, and there is an icon URL or the style is
            // largeIcon. Otherwise a standard compat notification is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && layoutId > 0 && imageId > 0 && titleId > 0 && messageId > 0 && timeId > 0
                && ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || "largeIcon".equals(payload.getStyle()))) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId);
                // Download icon bitmap
                if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
                    // Downloads on the calling thread; handleReceivedMessage calls this from a
                    // background task, and a network call on the main thread would fail.
                    Bitmap bitmap = downloadBitmap(payload.getIconUrl());
                    if (bitmap != null) {
                        contentView.setImageViewBitmap(imageId, bitmap);
                    } else {
                        Logger.error("RemoteNotificationController", "Invalid icon URL: " + payload.getIconUrl());
                        // A failed download falls back to the app icon instead of leaving the
                        // image empty.
                        contentView.setImageViewResource(imageId, iconId);
                    }
                } else {
                    contentView.setImageViewResource(imageId, iconId);
                }
                contentView.setTextViewText(titleId, title);
                contentView.setTextViewText(messageId, message);
                contentView.setTextViewText(timeId, timeString);

                notification = new Notification(iconId, ticker, System.currentTimeMillis());
                // Zero defaults means no default sound, vibration or lights are added.
                notification.defaults = 0;
                notification.contentView = contentView;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.contentIntent = pendingIntent;
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(iconId);
                builder.setTicker(ticker);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);

                notification = builder.build();
            }

            // The client can change the notification after it is built and before it is issued.
            if (client != null) {
                client.tweakNotification(notification, context, intent);
                Logger.debug("RemoteNotificationController", "RemoteNotificationClient.tweakNotification is invoked:"
                        + notification + ":" + client + ":" + context + ":" + intent);
            }

            // Issue the notification
            notificationManager.notify(payload.getCollapseKey(), 1, notification);
        }
    }

    /**
     * Returns defVal when the key is absent or its value is null.
     */
    private static String getStringExtra(Bundle extras, String key, String defVal) {
        String retVal = defVal;
        String value = extras.getString(key);
        if (value != null) {
            retVal = value;
        }
        return retVal;
    }

    /**
     * Builds a payload from the message extras, filling in defaults for missing fields; for
     * example, a missing style becomes "normal".
     */
    public static RemoteNotificationPayload parsePayload(Intent intent) {
        Bundle extras = intent.getExtras();
        String message = getStringExtra(extras, "message", "");
        String style = getStringExtra(extras, "style", "normal");
        String sound = getStringExtra(extras, "sound", "");
        String collapseKey = getStringExtra(extras, "collapseKey", "");
        String iconUrl = getStringExtra(extras, "iconUrl", "");
        Map<String, String> payloadExtras = new HashMap<String, String>();

        RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
        payload.setStyle(style);
        payload.setCollapseKey(collapseKey);
        payload.setIconUrl(iconUrl);
        payload.setSound(sound);

        try {
            // The "extras" field holds a JSON object string; each value is flattened with
            // optString, so {"id":5} becomes id -> "5". Malformed JSON leaves the extras map
            // empty.
            JSONObject jsonObject = new JSONObject(getStringExtra(extras, "extras", "{}"));
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jsonObject.optString(key);
                if (value != null) {
                    payloadExtras.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        payload.setExtras(payloadExtras);

        return payload;
    }

    /**
     * Downloads bitmap for the icon in the notification
     * @param urlString
     *            address of the image
     * @return the bitmap, or null if it could not be loaded
     */
	private static Bitmap downloadBitmap(String urlString) {
        // Returns null on a bad URL, an I/O error or undecodable image data, and the finally block
        // disconnects whenever a connection was opened.
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (MalformedURLException e) {
            Logger.error("RemoteNotificationController", "Image URL is malformed: " + urlString);
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("RemoteNotificationController", "Image not found at URL: " + urlString);
            e.printStackTrace();
	    } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }
}
