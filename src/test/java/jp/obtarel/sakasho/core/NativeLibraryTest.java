package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.UnityHostExample.await;
import static jp.obtarel.sakasho.core.UnityHostExample.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.delegate.PlatformDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library as the SDK joins it: signed, cooked requests and cooked answers. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    @Before
    public void setUp() {
        UnityHostExample.start();
    }

    @Test
    public void cookedBodyReachesServerAndCookedAnswerReachesUnity() throws Exception {
        // The id 5 given to PlatformDelegate is what await(5) and the "Sakasho OnSuccess 5:"
        // prefix match on; the echo below reports method 1 as POST.
        new SakashoRequest().setApiPath("/v1/check?x=1").setHttpMethod(1).setRequestBody(new CookedRequestBody("{\"name\":\"\u00fc\"}"))
                .send(new CookedResponseDelegate(new PlatformDelegate(5, 0)));
        String line = await(5);

        // The transfer is marked octet-stream, yet the recorded body equals the JSON text again,
        // so the non-ASCII ü survives the cooking both ways.
        assertTrue(server.last().headers.get("content-type").startsWith("application/octet-stream"));
        assertEquals("{\"name\":\"\u00fc\"}", server.last().body);
        assertTrue(line, line.startsWith("Sakasho OnSuccess 5:"));
        // Drops the prefix so the rest parses as the server's echo: the method, the query split
        // off the api path, and the body.
        JSONObject echo = new JSONObject(line.substring("Sakasho OnSuccess 5:".length()));
        assertEquals("POST", echo.getString("method"));
        assertEquals("x=1", echo.getString("query"));
        assertEquals("\u00fc", echo.getJSONObject("body").getString("name"));
    }

    @Test
    public void answerThatIsNotCookedEndsAsNetworkError() throws Exception {
        // Answers with the usual echo but marked not cooked, so the delegate gets a plain answer
        // that it must refuse.
        server.route("GET", "/v1/plain", request -> {
            GameServer.Response response = GameServer.echo(request);
            response.cooked = false;
            return response;
        });
        new SakashoRequest().setApiPath("/v1/plain").send(new CookedResponseDelegate(new PlatformDelegate(6, 0)));
        String line = await(6);

        // The uncooked answer is reported as failure 603 with NETWORK_ERROR in the line, not
        // passed on as a success.
        assertTrue(line, line.startsWith("Sakasho OnFailure 6:603:"));
        assertTrue(line, line.contains("NETWORK_ERROR"));
    }
}
