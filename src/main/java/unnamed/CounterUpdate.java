/*
 * A plain holder for one counter change, which PlayerCounterApi.updateCounters serializes.
 */
package unnamed;

public final class CounterUpdate {
    public int playerId;                        // プレイヤーID
    public String counterMasterName;        // カウンタのマスター名
    public int countDelta;                    // カウンタ増分値
}
