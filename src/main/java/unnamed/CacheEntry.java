package unnamed;

/**
 * キャッシュエントリーです。
 */
public final class CacheEntry {

    byte[] data;
    /**
     * Absolute expiry time in epoch milliseconds, compared with System.currentTimeMillis().
     */
    long expiresAt;

    /**
     * 引数を使って<code>CacheEntry</code>のインスタンスを初期化します。
     * 
     * @param data キャッシュする生データです。
     * @param expiresAt キャッシュが無効になるUNIX時間です。ミリ秒単位です。
     */
    public CacheEntry(byte[] data, long expiresAt) {
        this.data = data;
        this.expiresAt = expiresAt;
    }
}
