package jp.obtarel.sakasho.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlatformLogger;
import unnamed.ReleaseLogger;

/**
 * The system entry points and the request path that every call runs through.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private static final String PB = "jp.obtarel.sakasho.core.PlatformBridge";

    /**
     * Counts the recorded requests whose path is exactly path; the query string is not part of the
     * match.
     */
    private static int received(String path) {
        int n = 0;
        // Holds the list's lock while iterating so that a request recorded at the same moment
        // cannot break the loop.
        synchronized (UnityHostExample.server.received) {
            for (gameserver.GameServer.Request r : UnityHostExample.server.received) {
                if (r.path.equals(path)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void initializeRefusesServerMode1OnADebugBuild() {
        // The fourth argument, 1, asks for the production server. Start resets the settings, so
        // this run is a debug build and the next one is not.
        UnityHostExample.start("sakasho.debug=true");
        assertFalse(PlatformBridge.sakashoSystemInitialize(UnityPlayer.currentActivity, "Unity", "2.1", 1, "game1", "key1"));
        UnityHostExample.start("sakasho.debug=false");
        assertTrue(PlatformBridge.sakashoSystemInitialize(UnityPlayer.currentActivity, "Unity", "2.1", 1, "game1", "key1"));
    }

    @Test
    public void cancelledCallNeverReachesUnityButTheNextDoes() {
        UnityHostExample.start();
        // The returned value is the call id that cancel takes, not the callback id 11.
        int callId = (Integer) UnityHostExample.call(PB, "sakashoInformationGetInformationRecord", 11, "{\"id\":1}");
        UnityHostExample.call(PB, "sakashoSystemCancelAPICall", callId);
        UnityHostExample.call(PB, "sakashoInformationGetInformationRecord", 12, "{\"id\":2}");
        assertTrue(UnityHostExample.await(12).startsWith("Sakasho OnSuccess 12:"));
        // The cancelled call's request still reaches the server: one request for each id, so the
        // sum is 2.
        assertEquals(2, received("/v2/information/1") + received("/v2/information/2"));
        for (String message : UnityPlayer.messages) {
            assertFalse(message, message.contains(" 11:"));
        }
    }

    @Test
    public void cachedCallIsAnsweredFromTheCacheTheSecondTime() {
        UnityHostExample.start();
        // A baseline keeps the check correct even when ng_words was requested before this call.
        int before = received("/v1/ng_words");
        UnityHostExample.call(PB, "sakashoNgWordsGetNgWords", 21, "{}");
        String first = UnityHostExample.await(21);
        UnityHostExample.call(PB, "sakashoNgWordsGetNgWords", 22, "{}");
        String second = UnityHostExample.await(22);
        // Exactly one more request: the second call is answered without reaching the server.
        assertEquals(before + 1, received("/v1/ng_words"));
        // Drops the prefix up to the first colon, whose callback ids differ ("Sakasho OnSuccess
        // 21" and "22"), so only the payloads are compared.
        assertEquals(first.substring(first.indexOf(':')), second.substring(second.indexOf(':')));
    }

    @Test
    public void loggerIsSetOnlyOnADebugBuild() {
        UnityHostExample.start("sakasho.debug=false");
        // On a release build the request for the platform logger is ignored and ReleaseLogger
        // stays.
        UnityHostExample.call(PB, "sakashoSystemSetLogger", true);
        assertTrue(SakashoSystem.getLogger() instanceof ReleaseLogger);
        UnityHostExample.start("sakasho.debug=true");
        UnityHostExample.call(PB, "sakashoSystemSetLogger", true);
        assertTrue(SakashoSystem.getLogger() instanceof PlatformLogger);
    }

    @Test
    public void activeGameIdReachesTheServerAndFinishForgetsTheConnectingGame() {
        UnityHostExample.start();
        // The game id is set before the call, so the player creation runs against game2.
        UnityHostExample.call(PB, "sakashoSystemSetActiveGameId", "game2");
        UnityHostExample.call(PB, "sakashoUserTokenCreatePlayer", 31, "{}");
        assertTrue(UnityHostExample.await(31).startsWith("Sakasho OnSuccess 31:"));
        assertEquals("game2", UnityHostExample.call(PB, "sakashoSystemGetConnectingGameId"));
        // Finish clears the connecting game id, so the next query answers null.
        UnityHostExample.call(PB, "sakashoSystemFinish");
        assertNull(UnityHostExample.call(PB, "sakashoSystemGetConnectingGameId"));
    }
}
