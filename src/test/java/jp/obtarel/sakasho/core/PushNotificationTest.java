package jp.obtarel.sakasho.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import jp.obtarel.sakasho.api.SakashoPushNotification;
import jp.obtarel.sakasho.api.SakashoPushNotificationPayload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.PushNotificationHandler;
import unnamed.PushNotifications;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final String BRIDGE = "jp.obtarel.sakasho.core.PlatformBridge";
    /**
     * Only ever incremented, so each call in this class gets a new answer id, 8001 being the
     * first.
     */
    private static int nextId = 8000;

    /** Calls a PlatformBridge entry as Unity does and returns the answer that reached Unity. */
    private static String call(String method, String json) throws Exception {
        // Pre-increment: the new value is the id sent, and await matches the answer carrying that
        // same id.
        int id = ++nextId;
        UnityHostExample.call(BRIDGE, method, id, json);
        return UnityHostExample.await(id);
    }

    private static void assertSuccess(String answer, String expected) {
        // Checks the prefix and a fragment only, so expected can be any piece of the answer, such
        // as ":{}" or the token.
        assertTrue(answer, answer.startsWith("Sakasho OnSuccess ") && answer.contains(expected));
    }

    /** A player with a session: the session's "setting" hands over the GCM sender id. */
    private static String playerAndToken() throws Exception {
        assertSuccess(call("sakashoUserTokenCreatePlayer", "{}"), "player_id");
        String senderId = UnityHostExample.server.setting().getString("android_gms_sender_id");
        // The expected token is the sender id and the package name joined by '-', e.g. sender 123
        // and package a.b give 123-a.b.
        return senderId + "-" + RuntimeEnvironment.getApplication().getPackageName();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> serverTokens() {
        return (Set<String>) UnityHostExample.server.state.get("device_tokens");
    }

    @Test
    public void acceptStatusBlockStatus() throws Exception {
        UnityHostExample.start();
        String token = playerAndToken();
        GameServer server = UnityHostExample.server;

        // Accepting registers the token by POST and answers with it; the status then reads
        // is_accepted 1.
        assertSuccess(call("sakashoPushNotificationAcceptPushNotifications", "{}"), token);
        assertEquals("POST /v1/push_notification/device_token", server.last().method + " " + server.last().path);
        assertEquals(token, server.last().json().getString("device_token"));
        assertTrue(serverTokens().contains(token));
        assertSuccess(call("sakashoPushNotificationGetPushNotificationStatus", "{}"), ":{\"is_accepted\":1}");

        assertSuccess(call("sakashoPushNotificationBlockPushNotifications", "{}"), "device_tokens");
        // The token goes into the DELETE path URL-encoded, and blocking drops it from the server's
        // set and turns the status to 0.
        assertEquals("DELETE /v1/push_notification/device_token/" + URLEncoder.encode(token, StandardCharsets.UTF_8),
                server.last().method + " " + server.last().path);
        assertFalse(serverTokens().contains(token));
        assertSuccess(call("sakashoPushNotificationGetPushNotificationStatus", "{}"), ":{\"is_accepted\":0}");
    }

    @Test
    public void acceptAfterABlockWhoseDeletionFailedTurnsPushOn() throws Exception {
        UnityHostExample.start();
        String token = playerAndToken();
        GameServer server = UnityHostExample.server;
        assertSuccess(call("sakashoPushNotificationAcceptPushNotifications", "{}"), token);

        // Only the deletion fails, so the block call fails while the token stays on the server; a
        // later accept must still succeed and report push on.
        server.route("DELETE", "/v1/push_notification/device_token/.*", request -> GameServer.Response.error(500, "INTERNAL_SERVER_ERROR", "down"));
        assertTrue(call("sakashoPushNotificationBlockPushNotifications", "{}").startsWith("Sakasho OnFailure "));
        assertSuccess(call("sakashoPushNotificationAcceptPushNotifications", "{}"), ":");
        assertSuccess(call("sakashoPushNotificationGetPushNotificationStatus", "{}"), ":{\"is_accepted\":1}");
        assertTrue(serverTokens().contains(token));
    }

    @Test
    public void sendToUsersFriendsAndAll() throws Exception {
        UnityHostExample.start();
        playerAndToken();
        // Shared tail of each argument, closing the object; extras is given as a JSON string and
        // must reach the server as a JSON object.
        String fields = "\"message\":\"hi\",\"timeToLive\":60,\"androidMessageTitle\":\"T\",\"androidCollapseKey\":\"c\","
                + "\"androidSmallIconName\":\"app_icon_small\",\"extras\":\"{\\\"k\\\":1}\"}";
        // Each row holds the bridge entry, its argument and the recipient_id expected on the wire:
        // explicit ids joined by commas, or the @friends and @all markers.
        String[][] cases = {
                {"sakashoPushNotificationSendPushNotification", "{\"recipientIds\":[3,8]," + fields, "3,8"},
                {"sakashoPushNotificationSendPushNotificationToFriends", "{" + fields, "@friends"},
                {"sakashoPushNotificationSendPushNotificationToAllUsers", "{" + fields, "@all"}};
        for (String[] c : cases) {
            String answer = call(c[0], c[1]);
            JSONObject sent = UnityHostExample.server.last().json();
            assertEquals("/v1/push_notification", UnityHostExample.server.last().path);
            assertEquals(c[2], sent.getString("recipient_id"));
            assertEquals("{\"k\":1}", sent.getJSONObject("extras").toString());
            assertEquals(60, sent.getInt("time_to_live"));
            // The camel-case fields arrive as message_title, collapse_key and small_icon_name.
            assertEquals("T c app_icon_small", sent.getString("message_title") + " " + sent.getString("collapse_key")
                    + " " + sent.getString("small_icon_name"));
            assertSuccess(answer, "\"recipient_id\":\"" + c[2] + "\"");
        }
    }

    @Test
    public void refusedBeforeSending() throws Exception {
        UnityHostExample.start();
        JSONArray ids = new JSONArray();
        // 1001 recipient ids, refused with 602 ILLEGAL_ARGUMENT before any request is made.
        for (int i = 1; i <= 1001; i++) {
            ids.put(i);
        }
        String answer = call("sakashoPushNotificationSendPushNotification",
                new JSONObject().put("recipientIds", ids).put("message", "hi").toString());
        assertTrue(answer, answer.matches("Sakasho OnFailure \\d+:602:.*ILLEGAL_ARGUMENT.*"));

        // Before a player exists (status is_created 0), accepting answers {} and registers no token.
        assertSuccess(call("sakashoPushNotificationAcceptPushNotifications", "{}"), ":{}");
        // Checks every recorded request, which also shows the over-long send above never went out.
        for (GameServer.Request r : UnityHostExample.server.received) {
            assertFalse(r.path, r.path.startsWith("/v1/push_notification"));
        }
    }

    @Test
    public void underRalnevanPushCallsAreUnsupported() throws Exception {
        // Restarts with the ralnevan property and no player; each of the four entries, given the
        // same argument, must answer 604.
        UnityHostExample.start("sakasho.ralnevan=true");
        for (String method : new String[] {"AcceptPushNotifications", "BlockPushNotifications",
                "GetPushNotificationStatus", "SendPushNotificationToAllUsers"}) {
            String answer = call("sakashoPushNotification" + method, "{\"message\":\"hi\"}");
            assertTrue(answer, answer.matches("Sakasho OnFailure \\d+:604:.*UNSUPPORTED_API_CALLED.*"));
        }
    }

    /** A pushed message as GCM delivers it to the app's receiver. */
    private static void push(String message, String extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The RECEIVE action with the package as category, carrying message, title and extras as
        // the receiver reads them.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message).putExtra("message_title", "Title").putExtra("extras", extras));
        // Runs the main looper so the broadcast is delivered and handled before the caller checks
        // the toast, notification or listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushWhileInFrontShowsToast() throws Exception {
        UnityHostExample.start();
        // Resume puts the game in front, where a push shows as a toast with the message text.
        PlatformBridge.sakashoSystemResume();
        push("front", null);
        assertEquals("front", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushWhileBehindPostsNotificationThatOpensGame() throws Exception {
        UnityHostExample.start();
        // Pause puts the game behind, so the push becomes exactly one notification instead of a
        // toast.
        PlatformBridge.sakashoSystemPause();
        push("behind", "{\"k\":1}");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("behind", n.extras.getString(Notification.EXTRA_TEXT));

        // Firing the notification's intent starts the Unity activity with the pushed extras passed
        // along.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"k\":1}", opened.getStringExtra("extras"));
    }

    @Test
    public void gameListenerReceivesPayload() throws Exception {
        UnityHostExample.start();
        PlatformBridge.sakashoSystemResume();
        final SakashoPushNotificationPayload[] received = new SakashoPushNotificationPayload[1];
        SakashoPushNotification.setListener(new SakashoPushNotification.PushNotificationListener() {
            @Override
            public void onForegroundReceived(Context context, SakashoPushNotificationPayload payload) {
                received[0] = payload;
            }

            @Override
            public void onBackgroundReceived(Context context, SakashoPushNotificationPayload payload) {
            }

            @Override
            public void onNewIntent(SakashoPushNotificationPayload payload) {
            }
        });
        // The finally sets a PushNotificationHandler as the listener even when push throws, so
        // this test's listener does not outlive it.
        try {
            push("for the game", "{\"k\":1}");
        } finally {
            PushNotifications.setListener(new PushNotificationHandler());
        }
        assertNotNull(received[0]);
        // With the game in front, the foreground callback gets message, title and extras as they
        // were pushed.
        assertEquals("for the game Title {\"k\":1}", received[0].message + " " + received[0].messageTitle + " " + received[0].extras);
    }
}
