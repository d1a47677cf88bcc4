package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * サーバーからの応答を保持するキャッシュサービスクラスです。
 * キャッシュ領域は synchronized ブロックで同期が取られます。<br>
 * 
 * キャッシュは特定のグループのデータだけを消すことができます。この単位を cache group と
 * いいます。cache group 内のキャッシュは、有効期限を過ぎると取得時に消されます。
 * cache group 内のエントリー数は規定数以下に保たれ、cache group の数は
 * 管理しないものとします。
 */
public final class ResponseCache {

    /** キャッシュインスタンス */
    public static ResponseCache instance;

    /** キャッシュ領域のマップ。グループ名とキャッシュ領域の組み合わせです。 */
    private Map<String, Map<String, CacheEntry>> groups = new HashMap<String, Map<String,CacheEntry>>();

    /**
     * キャッシュからデータを取得します。<br>
     * <br>
     * <code>key</code> に対応するエントリーが存在しないか有効期限を過ぎている場合は
     * <code>null</code> を返します。有効期限を過ぎたエントリーはこのときに削除されます。<br>
     * <br>
     * コピーを返すので、キャッシュ内のデータが変更されることはありません。<br>
     * <br>
     * 
     * @param group キャッシュのグループ名です。
     * @param key 取得したいキャッシュエントリーを識別するキーです。
     * @return キャッシュに保持されているレスポンスボディ
     */
    public synchronized byte[] get(String group, String key) {
        // containsKey is checked first so that a lookup never creates an empty group through
        // getGroup.
        if (key != null && groups.containsKey(group)) {
            Map<String, CacheEntry> cache = getGroup(group);
            CacheEntry entry = cache.get(key);
            if (entry != null) {
                // An entry whose expiry equals the current time already counts as expired, and it
                // is removed as soon as it is read.
                if (entry.expiresAt <= System.currentTimeMillis()) {
                    cache.remove(key);
                    entry = null;
                }
            }
            if (entry != null) {
                byte[] cached = entry.data;
                // The caller gets a copy, so changes to the returned array do not reach the cache.
                byte[] newBody = new byte[cached.length];
                System.arraycopy(cached, 0, newBody, 0, cached.length);
                return newBody;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * キャッシュにデータを保存します。<br>
     * 
     * データ保持上限を超えている場合は、もっとも古いエントリーが削除されます。<br>
     * 保存されるのはコピーなので、オリジナルが変更されてもキャッシュは変更されません。
     * 
     * @param group キャッシュのグループ名です。
     * @param key キャッシュエントリーを識別するキーです。
     * @param body キャッシュするデータです。
     * @param expiresAt キャッシュが無効になるUNIX時間です。ミリ秒単位です。
     */
    public synchronized void put(String group, String key, byte[] body, long expiresAt) {
        // The cache stores a copy, so later changes to body do not alter it.
        byte[] copy = new byte[body.length];
        System.arraycopy(body, 0, copy, 0, body.length);
        getGroup(group).put(key, new CacheEntry(copy, expiresAt));
    }

    /**
     * ある cache group のキャッシュをすべて消去します。
     * 
     * @param group 消したい cache group のグループ名です。
     */
    public synchronized void remove(String group) {
        groups.remove(group);
    }

    /**
     * すべてのキャッシュデータを消去します。
     */
    public synchronized void clear() {
        groups.clear();
    }

    /**
     * Creates a group on first use. Each group is capped at 100 entries by LruMap, but the number
     * of groups is not limited.
     */
    private Map<String, CacheEntry> getGroup(String group) {
        Map<String, CacheEntry> cache = groups.get(group);
        if (cache == null) {
            cache = new LruMap<String, CacheEntry>(100);
            groups.put(group, cache);
        }
        return cache;
    }
}
