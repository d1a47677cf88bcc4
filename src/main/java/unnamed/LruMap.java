/*
 * Caps a LinkedHashMap at 100 entries: after an insertion pushes the size past maxSize, the eldest
 * entry is dropped. The implicit no-argument super constructor keeps insertion order, so the
 * eldest entry is the earliest inserted.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * エントリー数が上限を超えると最も古いエントリーを削除する Map です。
 */
public final class LruMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private int maxSize = 100;

    /**
     * LruMap のインスタンスを生成します。
     * 
     * @param capacity 使用されません。
     */
    public LruMap(int capacity) {
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
