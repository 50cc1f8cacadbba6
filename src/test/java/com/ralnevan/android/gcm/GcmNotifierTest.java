/*
 * Robolectric tests that drive GcmNotifier through registration, token refresh, incoming messages
 * and notification building. They check what reaches the recording client and listener, what is
 * stored and what is posted. Each test starts from setUp, which installs the recorder as client,
 * clears the listener and the foreground activity, creates the notifier with the id 1234 and
 * registers a launcher activity. Background work runs on AsyncTask's serial executor, so tests
 * call finishBackgroundWork after each trigger and before asserting.
 */
package com.ralnevan.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.obtarel.android.http.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmNotifierTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * One recorder is the client for every test; a test that needs a listener creates a second
     * recorder, so the two intent lists stay separate.
     */
    private final Recorder client = new Recorder();

    /**
     * A client that records what it sees and takes over when told to.
     */
    static class Recorder implements RemoteNotification.RemoteNotificationClient, RemoteNotification.RemoteNotificationListener {
        /**
         * Both handle methods return this value, so a test sets it to make the client claim later
         * registrations and messages.
         */
        boolean takeOver;
        final List<Intent> intents = new ArrayList<Intent>();
        /**
         * The notification last passed to tweakNotification, compared by identity with the posted
         * one.
         */
        Notification tweaked;

        @Override
        public boolean handleRegistration(Context context, Intent intent) {
            intents.add(intent);
            return takeOver;
        }

        @Override
        public boolean handleMessage(Context context, Intent intent) {
            intents.add(intent);
            return takeOver;
        }

        @Override
        public void tweakNotification(Notification notification, Context context, Intent intent) {
            tweaked = notification;
            // A marker value: finding 42 on the posted notification proves the tweak happened
            // before posting.
            notification.number = 42;
        }

        @Override
        public void handleReceive(Context context, Intent intent) {
            intents.add(intent);
        }
    }

    @Before
    public void setUp() {
        GcmNotifier.setClient(client);
        GcmNotifier.setListener(null);
        Ralnevan.setCurrentActivity(null);
        // Created after the client and listener are reset, with the id that registration tokens
        // and message senders are expected to match.
        GcmNotifier.createInstance(context, "1234");
        ComponentName launcher = new ComponentName(context.getPackageName(), "com.example.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The message test expects the notification's content intent to name this activity, so it
        // must resolve as the MAIN launcher.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Waits for the AsyncTasks queued so far, then runs their onPostExecute.
     */
    private static void finishBackgroundWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this task counts down, every task
        // queued before it has finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper then runs the onPostExecute callbacks those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationStoresTheTokenAndBroadcastsIt() throws Exception {
        final List<Intent> results = new ArrayList<Intent>();
        // Registration results go out as local broadcasts on the action that GcmNotifier names.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(GcmNotifier.getResultAction()));

        GcmNotifier.getInstance().requestRegistration();
        finishBackgroundWork();
        // Polls until at least one result broadcast has been received before reading it.
        TestServer.await(() -> !results.isEmpty());
        assertEquals("REGISTRATION", results.get(0).getStringExtra("event_type"));
        String token = GcmNotifier.getStoredRegistrationId();
        assertTrue(token.startsWith("1234"));
        assertEquals(token, client.intents.get(0).getStringExtra("registration_id"));

        // Clearing this preference file removes the stored token, so the second registration
        // starts from nothing.
        context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit().clear().commit();
        client.takeOver = true;
        GcmNotifier.getInstance().requestRegistration();
        finishBackgroundWork();
        assertTrue(client.intents.get(1).getStringExtra("registration_id").startsWith("1234"));
        // When the client takes over, it still sees the new token, but nothing is stored.
        assertEquals("", GcmNotifier.getStoredRegistrationId());

        client.takeOver = false;
        // With an empty id, registration must reach neither the client nor the store: the intent
        // count stays at 2 and the stored token stays empty.
        GcmNotifier.createInstance(context, "");
        GcmNotifier.getInstance().requestRegistration();
        finishBackgroundWork();
        assertEquals(2, client.intents.size());
        assertEquals("", GcmNotifier.getStoredRegistrationId());
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        GcmNotifier.getInstance().requestRegistration();
        finishBackgroundWork();
        String first = GcmNotifier.getStoredRegistrationId();

        // Starting IIDListenerService must register again and store a different token with the
        // same prefix.
        Robolectric.buildService(IIDListenerService.class, new Intent()).create().startCommand(0, 1);
        finishBackgroundWork();
        String refreshed = GcmNotifier.getStoredRegistrationId();
        assertTrue(refreshed.startsWith("1234"));
        assertNotEquals(first, refreshed);
    }

    private void receive(Intent message) throws Exception {
        // Each message carries from set to the id given in setUp. Draining both the main looper
        // and the serial executor ensures any notification has been posted before the test checks.
        Robolectric.buildService(MessageListenerService.class, message.putExtra("from", "1234")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        finishBackgroundWork();
    }

    @Test
    public void messageIsShownHandedOnOrIgnored() throws Exception {
        // collapseKey becomes the notification tag, and extras is a JSON string that the relaunch
        // intent must keep intact.
        Intent message = new Intent().putExtra("message", "hi").putExtra("collapseKey", "ck")
                .putExtra("extras", "{\"k\":\"v\"}");
        receive(message);
        assertEquals("hi", client.intents.get(0).getStringExtra("message"));
        // Looked up by tag ck and id 1, showing that the tag comes from collapseKey.
        Notification shown = shadowOf(notifications).getNotification("ck", 1);
        // The content intent relaunches the launcher activity registered in setUp, carrying the
        // message and its extras.
        Intent relaunch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.example.MainActivity", relaunch.getComponent().getClassName());
        assertEquals("hi", relaunch.getStringExtra("message"));
        assertEquals("v", new JSONObject(relaunch.getStringExtra("extras")).getString("k"));

        notifications.cancelAll();
        // A deleted_messages type must post nothing, even though its other extras match the first
        // message.
        receive(new Intent(message).putExtra("message_type", "deleted_messages"));
        assertEquals(0, shadowOf(notifications).size());

        Recorder listener = new Recorder();
        GcmNotifier.setListener(listener);
        // With a foreground activity and a listener set, the message goes to the listener instead
        // of becoming a notification.
        Ralnevan.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        receive(message);
        assertEquals("hi", listener.intents.get(0).getStringExtra("message"));
        assertEquals(0, shadowOf(notifications).size());

        // Client takeover wins over the listener: the listener count stays at 1. The client count
        // of 4 shows handleMessage saw all four messages, including the deleted one and the one
        // the listener received.
        client.takeOver = true;
        Ralnevan.setCurrentActivity(null);
        receive(message);
        assertEquals(1, listener.intents.size());
        assertEquals(4, client.intents.size());
        assertEquals(0, shadowOf(notifications).size());
    }

    private int layout(String name) {
        // getIdentifier returns 0 for an unknown name, so a missing layout would make the layout
        // assertions compare against 0.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    @Test
    public void notificationUsesTheCustomLayoutForAnIconOrLargeIcon() throws Exception {
        TestServer server = new TestServer();
        // The server answers with the SDK's own icon image, and hold keeps that reply back until
        // it is released.
        server.reply = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        server.hold = new CountDownLatch(1);
        try {
            Intent message = new Intent().putExtra("message", "hi").putExtra("collapseKey", "icon")
                    .putExtra("iconUrl", server.url() + "/icon.png").putExtra("from", "1234");
            Robolectric.buildService(MessageListenerService.class, message).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            // The main thread went on while the icon is still being fetched.
            assertEquals(0, shadowOf(notifications).size());
            // Releasing the hold lets the icon fetch finish, and draining background work then
            // runs the posting step.
            server.hold.countDown();
            finishBackgroundWork();
            Notification shown = shadowOf(notifications).getNotification("icon", 1);
            // The server saw a request for the icon path, proving the iconUrl was fetched.
            assertEquals("/icon.png", server.uri);
            assertEquals(layout("notification_normal"), shown.contentView.getLayoutId());
            // The posted notification is the same object the client was given, and the number 42
            // set in tweakNotification shows the tweak came before posting.
            assertSame(shown, client.tweaked);
            assertEquals(42, shown.number);
        } finally {
            server.stop();
        }

        // Called directly with no iconUrl; the assertions that follow run without draining,
        // showing this path posts before it returns.
        GcmNotifier.showNotification(context, new Intent().putExtra("message", "hi").putExtra("collapseKey", "large")
                .putExtra("style", "largeIcon"));
        Notification large = shadowOf(notifications).getNotification("large", 1);
        assertEquals(layout("notification_largeicon"), large.contentView.getLayoutId());

        GcmNotifier.showNotification(context, new Intent().putExtra("message", "hi").putExtra("collapseKey", "plain"));
        Notification plain = shadowOf(notifications).getNotification("plain", 1);
        // Without an icon or a style, the custom normal layout is not used, and the message
        // becomes the standard text extra.
        assertNotEquals(layout("notification_normal"), plain.contentView.getLayoutId());
        assertEquals("hi", plain.extras.getString(Notification.EXTRA_TEXT));
    }
}
