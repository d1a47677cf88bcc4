/*
 * Stand-in for the game's server (not rebuilt here): the endpoints of one area of the game
 * server stand-in, GameServer. Each answers from the request and the stand-in's own state.
 */
package gameserver;

final class PushEndpoints {

    private PushEndpoints() {}

    static void register(GameServer server) {
    }
}
