/*
 * Exercises the account and login calls of PlatformBridge against the test GameServer, in the
 * token flavour set up by start() and in the flavour set up with sakasho.ralnevan=true. Each
 * bridge call takes a numeric id, and its answer is a UnityPlayer message read by await: Sakasho
 * OnSuccess id:json or Sakasho OnFailure id:status:json. answer and assertFailure parse those
 * lines, while request and paths inspect what the server received. The tests cover player
 * creation, session renewal, passphrase and access-token login, debug-only setters, and calls each
 * flavour refuses.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.UnityHostExample.await;
import static jp.obtarel.sakasho.core.UnityHostExample.call;
import static jp.obtarel.sakasho.core.UnityHostExample.server;
import static jp.obtarel.sakasho.core.UnityHostExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ErrorCode;

/** Account and login jobs through PlatformBridge, in both flavours (sakasho.ralnevan). */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    /**
     * Paging arguments for GetInformation, used here only as a call that needs a session.
     */
    private static final String INFORMATION = "{\"page\":1,\"ipp\":10}";

    @Test
    public void createPlayerOpensSessionThatStatusAndInvalidateUse() throws Exception {
        start();
        // A setting put on the server before login comes back inside the session answer checked
        // below.
        server.setting().put("account_test_setting", "on");
        PlatformBridge.sakashoUserTokenCreatePlayer(1, "{}");
        JSONObject player = answer(1);
        assertEquals(1001, player.getInt("player_id"));
        assertEquals("NORMAL", player.getString("player_account_status"));
        // The create answer has exactly two fields, player_id and player_account_status.
        assertEquals(2, player.length());
        // The device name sent on creation must match the one in the session login that follows;
        // server.last() is that latest request.
        String deviceName = request("/v1/token/player").json().getString("device_name");
        JSONObject sent = server.last().json().getJSONArray("player_tokens").getJSONObject(0);
        assertEquals("/v2/token/session", server.last().path);
        assertEquals(deviceName, sent.getString("device_name"));
        assertEquals("1", sent.getString("game_id"));

        PlatformBridge.sakashoUserTokenCreatePlayerSession(2, "{}");
        JSONObject session = answer(2);
        assertEquals(1001, session.getInt("player_id"));
        assertEquals("on", session.getJSONObject("setting").getString("account_test_setting"));

        PlatformBridge.sakashoUserTokenGetPlayerStatus(3, "{}");
        assertEquals(1, answer(3).getInt("is_created"));
        // Status requests after login carry the player_session_id cookie.
        assertNotNull(server.last().cookie("player_session_id"));

        // Without a session the status call logs in again with the stored token and is resent.
        PlatformBridge.sakashoLoginInvalidateSession(4, "");
        assertEquals("Sakasho OnSuccess 4:", await(4));
        server.received.clear();
        PlatformBridge.sakashoUserTokenGetPlayerStatus(5, "{}");
        assertEquals(1001, answer(5).getInt("player_id"));
        // The first status request went out with no session cookie, and the server's refusal led
        // to the token login and one resend.
        assertNull(server.received.get(0).cookie("player_session_id"));
        assertEquals(Arrays.asList("GET /v1/status", "POST /v2/token/session", "GET /v1/status"), paths());
    }

    @Test
    public void debugCallsAndStatusOfUnknownAndInvalidPlayers() throws Exception {
        // In debug mode the device name and token setters and getters answer; in the release build
        // of the last test the same calls give no message.
        start("sakasho.debug=true");
        PlatformBridge.sakashoUserTokenGetPlayerStatus(1, "{}");
        assertEquals("{\"is_created\":0}", answer(1).toString());

        // Id 0 is not awaited here; the setters write the device name and token for game id 1.
        PlatformBridge.sakashoUserTokenSetDeviceName(0, "{\"deviceName\":\"dev-x\",\"gameId\":\"1\"}");
        PlatformBridge.sakashoUserTokenSetUserToken(0, "{\"userToken\":\"tok-x\",\"gameId\":\"1\"}");
        PlatformBridge.sakashoUserTokenGetDeviceName(2, "{\"gameId\":\"1\"}");
        assertEquals("dev-x", answer(2).getString("device_name"));
        PlatformBridge.sakashoUserTokenGetUserToken(3, "{\"gameId\":\"1\"}");
        assertEquals("tok-x", answer(3).getString("user_token"));

        // The server never issued tok-x.
        PlatformBridge.sakashoUserTokenGetPlayerStatus(4, "{}");
        // A stored token the server rejects gives is_created 2, and the status call still sent
        // that token in the session login.
        assertEquals("{\"is_created\":2}", answer(4).toString());
        assertEquals("tok-x", request("/v2/token/session").json().getJSONArray("player_tokens").getJSONObject(0).getString("player_token"));
    }

    @Test
    public void clearDeviceLoginDataThenPassphraseBringsThePlayerBack() throws Exception {
        start();
        PlatformBridge.sakashoUserTokenCreatePlayer(1, "{}");
        assertEquals(1001, answer(1).getInt("player_id"));
        PlatformBridge.sakashoUserTokenCreatePlayerSession(2, "{}");
        answer(2);
        PlatformBridge.sakashoPassphraseGetPassphrase(3, "{}");
        String passphrase = answer(3).getString("passphrase");
        // ClearDeviceLoginData returns its result, 0, directly rather than through a message.
        assertEquals(0, PlatformBridge.sakashoUserTokenClearDeviceLoginData(0, "{}"));
        PlatformBridge.sakashoUserTokenGetPlayerStatus(4, "{}");
        // With the login data cleared, status drops back to is_created 0 even though the server
        // keeps the player.
        assertEquals(0, answer(4).getInt("is_created"));

        PlatformBridge.sakashoUserTokenCreatePlayerFromPassphrase(5, new JSONObject().put("passphrase", passphrase).toString());
        assertEquals(1001, answer(5).getInt("player_id"));
        assertEquals(passphrase, request("/v1/token/passphrase").json().getString("passphrase"));
        // request gives the last matching request, here the passphrase login: a PUT carrying the
        // phrase read earlier.
        assertEquals("PUT", request("/v1/token/passphrase").method);
    }

    @Test
    public void facebookTokenCreatesPlayer() throws Exception {
        start();
        PlatformBridge.sakashoUserTokenCreatePlayerFromFacebookToken(1, "{\"accessToken\":\"fb-1\"}");
        assertEquals(1001, answer(1).getInt("player_id"));
        assertEquals("fb-1", request("/v1/token/facebook").json().getString("access_token"));
        // The server records the link from the token to player 1001 in its facebook_players map.
        assertEquals(1001, server.map("facebook_players").get("fb-1"));
    }

    @Test
    public void sessionDroppedByServerIsRenewedOnceThenSessionNotFound() throws Exception {
        start();
        PlatformBridge.sakashoUserTokenCreatePlayer(1, "{}");
        answer(1);
        // Dropping every server session forces the next call to log in again with the stored token
        // and resend once.
        server.map("sessions").clear();
        server.received.clear();
        PlatformBridge.sakashoInformationGetInformation(2, INFORMATION);
        answer(2);
        List<String> relogin = Arrays.asList("GET /v2/information", "POST /v2/token/session", "GET /v2/information");
        assertEquals(relogin, paths());

        // A server that keeps no session: the renewed one fails too, and there is no second renewal.
        server.state.put("sessions", new ConcurrentHashMap<String, Integer>() {
            @Override
            public Integer put(String session, Integer player) {
                return null;
            }
        });
        server.received.clear();
        PlatformBridge.sakashoInformationGetInformation(3, INFORMATION);
        // The resent call fails too and is reported as SESSION_NOT_FOUND; the request list equals
        // the first case, so there is no second renewal.
        assertFailure(3, ErrorCode.SESSION_NOT_FOUND);
        assertEquals(relogin, paths());
    }

    @Test
    public void ralnevanLoginSessionHandlersLogoutAndInvalidate() throws Exception {
        startRalnevan();
        PlatformBridge.sakashoLoginMakeSureLogin(1, "");
        // A second MakeSureLogin started before the first finishes is refused with
        // ANOTHER_PROCESS_IN_PROGRESS.
        PlatformBridge.sakashoLoginMakeSureLogin(2, "");
        assertFailure(2, ErrorCode.ANOTHER_PROCESS_IN_PROGRESS);
        assertEquals(1001, answer(1).getInt("player_id"));
        JSONObject verified = request("/v1/session/session").json();
        // The verifier sent to /v1/session/session ends with a colon and the temporary credential.
        assertTrue(verified.getString("oauth_verifier").endsWith(":" + verified.getString("temporary_credential")));

        PlatformBridge.sakashoLoginCreateSession(3, "");
        assertEquals(1001, answer(3).getInt("player_id"));

        // The user signs in as someone else in the platform's own dialog; the handlers get it.
        PlatformBridge.sakashoLoginSetLoginHandlers(4, "");
        // A sign-in through the platform dialog arrives as another player, 1002, on the handlers
        // set by call 4.
        Ralnevan.showLoginDialog();
        assertEquals(1002, answer(4).getInt("player_id"));

        PlatformBridge.sakashoLoginTryToLogout(5, "");
        assertEquals("Sakasho OnSuccess 5:", await(5));
        PlatformBridge.sakashoLoginCreateSession(6, "");
        // With no one signed in, CreateSession fails with status 0 and the platform's message as
        // its code.
        assertEquals("Sakasho OnFailure 6:0:{\"status\":0,\"code\":\"No user is signed in\"}", await(6));
        PlatformBridge.sakashoLoginInvalidateSession(7, "");
        assertEquals("Sakasho OnSuccess 7:", await(7));
    }

    @Test
    public void ralnevanRelogsInOnDroppedSessionAndRefusesAnotherPlayer() throws Exception {
        startRalnevan();
        PlatformBridge.sakashoLoginMakeSureLogin(1, "");
        answer(1);
        server.map("sessions").clear();
        server.received.clear();
        PlatformBridge.sakashoInformationGetInformation(2, INFORMATION);
        answer(2);
        // Renewal in this flavour takes a temporary credential and a session post before the
        // resend.
        assertEquals(Arrays.asList("GET /v2/information", "GET /v1/session/temporary_credential",
                "POST /v1/session/session", "GET /v2/information"), paths());

        // The user signed out in the platform meanwhile; the new sign-in is another player.
        Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
            public void onSuccess() {
            }

            public void onCancel() {
            }
        });
        server.map("sessions").clear();
        PlatformBridge.sakashoInformationGetInformation(3, INFORMATION);
        // A sign-in as a different player ends the call with PLAYER_SESSION_CLOSED instead of
        // switching; the server now maps the signed-in user to 1002.
        assertFailure(3, ErrorCode.PLAYER_SESSION_CLOSED);
        assertEquals(1002, server.map("ralnevan_players").get(Ralnevan.signedInUser()));
    }

    @Test
    public void refusalsOfEachFlavourAndOfReleaseBuilds() throws Exception {
        start();
        // The setter, the getters and an empty access token are tried in the token flavour without
        // debug.
        PlatformBridge.sakashoUserTokenSetUserToken(0, "{\"userToken\":\"tok-x\",\"gameId\":\"1\"}");
        PlatformBridge.sakashoUserTokenGetUserToken(1, "{\"gameId\":\"1\"}");
        PlatformBridge.sakashoUserTokenGetDeviceName(2, "{\"gameId\":\"1\"}");
        PlatformBridge.sakashoUserTokenCreatePlayerFromFacebookToken(3, "{\"accessToken\":\"\"}");
        assertFailure(3, ErrorCode.ILLEGAL_ARGUMENT);
        PlatformBridge.sakashoLoginMakeSureLogin(4, "");
        PlatformBridge.sakashoLoginCreateSession(5, "");
        PlatformBridge.sakashoLoginSetLoginHandlers(6, "");
        PlatformBridge.sakashoLoginTryToLogout(7, "");
        for (int id = 4; id <= 7; id++) {
            // Each login call of the other flavour fails with RALNEVAN_NOT_AVAILABLE.
            assertFailure(id, ErrorCode.RALNEVAN_NOT_AVAILABLE);
        }
        for (String message : UnityPlayer.messages) {
            // The getters with ids 1 and 2 send no message at all, neither success nor failure.
            assertFalse(message, message.matches("Sakasho On\\w+ [12]:.*"));
        }
        // Nor did the id 0 setter store a token for game 1.
        assertNull(SakashoSystem.readPreference("1", "SAKASHO_TOKEN_KEY"));

        startRalnevan();
        PlatformBridge.sakashoUserTokenCreatePlayer(1, "{}");
        // In this flavour the token API is refused with UNSUPPORTED_API_CALLED, and nothing
        // reaches the server.
        assertFailure(1, ErrorCode.UNSUPPORTED_API_CALLED);
        PlatformBridge.sakashoUserTokenGetPlayerStatus(2, "{}");
        assertFailure(2, ErrorCode.UNSUPPORTED_API_CALLED);
        assertNull(request("/v1/token/player"));
        assertNull(request("/v1/status"));
    }

    private static void startRalnevan() throws Exception {
        // The flavour is chosen by start's argument; the initializer is then reached through call,
        // by class and method name.
        start("sakasho.ralnevan=true");
        // As a calls line gives it: the start hands the game's activity in for the null.
        call(PlatformBridge.class.getName(), "sakashoSystemInitializeRalnevan", 0, "client-key", "client-secret", "app", null);
        PlatformBridge.sakashoLoginSetRalnevanPlatformListener(0, "");
    }

    private static JSONObject answer(int id) throws Exception {
        // Takes the line for id from await and parses everything after the first colon, the one
        // following the id, as the JSON answer.
        String line = await(id);
        assertTrue(line, line.startsWith("Sakasho OnSuccess " + id + ":"));
        return new JSONObject(line.substring(line.indexOf(':') + 1));
    }

    private static void assertFailure(int id, ErrorCode code) throws Exception {
        String line = await(id);
        assertTrue(line, line.startsWith("Sakasho OnFailure " + id + ":" + code.getHttpStatus() + ":"));
        // Splitting with a limit of 3 leaves colons inside the JSON intact, so part 2 is the whole
        // body.
        assertEquals(code.getCode(), new JSONObject(line.split(":", 3)[2]).getString("code"));
    }

    private static GameServer.Request request(String path) {
        GameServer.Request found = null;
        for (GameServer.Request request : server.received) {
            // Keeps the last match, so a path hit several times yields its latest request, or null
            // when there is none.
            found = request.path.equals(path) ? request : found;
        }
        return found;
    }

    private static List<String> paths() {
        List<String> paths = new ArrayList<String>();
        for (GameServer.Request request : server.received) {
            // Each entry is the method and path, as in GET /v1/status, in arrival order.
            paths.add(request.method + " " + request.path);
        }
        return paths;
    }
}
