/*
 * Wraps another ResponseListener and, when a cache key was given, stores the response body in the
 * shared ResponseCache under the group and key, for as long as the first Cache-Control header's
 * max-age allows. The cache write happens before the response is forwarded, and ResponseCache.put
 * stores a copy, so the wrapped listener can change the body without touching the cached data.
 * Errors are forwarded without caching.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * HTTP応答をキャッシュする ResponseListener です。
 */
public class CachingResponseDelegate implements ResponseListener {

    private static final String TAG = CachingResponseDelegate.class.getSimpleName();
    /**
     * find() matches anywhere in the header value, so "public, max-age=300" yields 300; a value
     * without max-age leaves the response uncached.
     */
    private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

    private String cacheGroup;
    private String cacheKey;
    private ResponseListener delegate;

    /**
     * 引数を使って<code>CachingResponseDelegate</code>のインスタンスを初期化します。<br>
     * <br>
     * 応答の Cache-Control ヘッダーに max-age が含まれている場合に、その期間だけ
     * 応答をキャッシュします。いずれの場合も<code>delegate</code>がそのまま呼ばれます。
     * 
     * @param cacheGroup キャッシュを分けるキーです。
     * @param cacheKey キャッシュを分けるキーです。{@code null}に
     *      すると、キャッシュが無効になります。
     * @param delegate 本来この<code>ResponseListener</code>がラップする本体の
     *      <code>ResponseListener</code>です。
     */
    public CachingResponseDelegate(String cacheGroup, String cacheKey, ResponseListener delegate) {
        this.cacheGroup = cacheGroup;
        this.cacheKey = cacheKey;
        this.delegate = delegate;
    }

    @Override
    public void onResponse(int code, HttpHeader[] headers, byte[] body) {
        if (cacheKey != null) {
            for (HttpHeader header : headers) {
                // The header name is matched in any case. Only the first Cache-Control header
                // is looked at, whether or not it contains max-age.
                if ("Cache-Control".equalsIgnoreCase(header.name)) {
                    String value = header.value;
                    Long maxAge = null;
                    try {
                        Matcher matcher = MAX_AGE_PATTERN.matcher(value);
                        // Only an overlong digit run can fail Long.valueOf here, because the
                        // pattern admits only digits; that failure also skips caching.
                        maxAge = matcher.find() ? Long.valueOf(matcher.group(1)) : null;
                        if (maxAge == null) {
                            break;
                        }
                    } catch (NumberFormatException e) {
                        SakashoSystem.getLogger();
                        break;
                    }
                    // max-age is in seconds and expiresAt in milliseconds: max-age=300 gives now +
                    // 300000. max-age=0 gives now, which ResponseCache.get already treats as
                    // expired.
                    long expiresAt = System.currentTimeMillis() + maxAge * 1000L;
                    ResponseCache.instance.put(cacheGroup, cacheKey, body, expiresAt);
                    break;
                }
            }
        }
        // Reached on every path, whether the body was cached, skipped or the header was missing.
        delegate.onResponse(code, headers, body);
    }

    @Override
    public void onError(int code, HttpHeader[] headers, byte[] body, Throwable error) {
        delegate.onError(code, headers, body, error);
    }
}
