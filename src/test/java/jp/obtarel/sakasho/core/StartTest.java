package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.UnityHostExample.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: initialize as Unity does, one call, its answer at UnityPlayer.UnitySendMessage; calls
 * on a plug-in object that Unity creates.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initializeThenCallAnswersUnity() throws Exception {
        UnityHostExample.start();
        Object callId = UnityHostExample.call("jp.obtarel.sakasho.core.PlatformBridge", "sakashoInformationGetInformation", 1, "{\"page\":2,\"ipp\":20}");
        // The id awaited is the callback id passed as the first argument above (1), not the
        // returned call id.
        String line = UnityHostExample.await(1);

        assertTrue((Integer) callId > 0);
        assertTrue(line, line.startsWith("Sakasho OnSuccess 1:"));
        assertEquals("GET", server.last().method);
        assertEquals("/v2/information", server.last().path);
        // The JSON argument becomes the query string, with its keys in the order given, so
        // {"page":2,"ipp":20} gives page=2&ipp=20.
        assertEquals("page=2&ipp=20", server.last().query);
        assertEquals(UnityHostExample.GAME_ID, server.last().headers.get("x-sakasho-gameid"));
    }

    @Test
    public void pluginObjectCallsRunOnANewObjectWithTheGamesActivity() throws Exception {
        UnityHostExample.start();
        String webView = "com.ralnevan.unity.core.bridge.impl.CmdWebView";

        // The first argument is passed as null and reaches run unconverted.
        assertEquals("ok", UnityHostExample.call(webView, "run", null, "WebView", "create", "{\"url\":\"https://game.test/news\"}"));
        assertEquals("false", UnityHostExample.call(webView, "run", null, "WebView", "canGoBack", "{}"));
        assertEquals("ok", UnityHostExample.call(webView, "run", null, "WebView", "close", "{}"));
        // The same canGoBack call that answered "false" before close answers "error" after it.
        assertEquals("error", UnityHostExample.call(webView, "run", null, "WebView", "canGoBack", "{}"));
    }
}
