/*
 * Requests a player token for game server linkage from a fixed path and hands the server response,
 * unchanged, to the caller's callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PlayerTokenApi {

    private static final String logTag = PlayerTokenApi.class.getSimpleName();

    private PlayerTokenApi() {
    }

    public static void fetchPlayerToken(ApiCallback callback) {

        final String path = "/v1/game_server_linkage" + "/player_token";

        new SakashoRequest().setApiPath(path).setHttpMethod(1).send(new CookedResponseDelegate(callback));
    }
}
