/*
 * Static-only holder for one call. It requests /v2/passphrase with method code 1 and no body, and
 * passes the reply to the callback through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/** Passphraseを管理するAPIクラスです。 */
public class PassphraseApi {
	/** log tag. */
	private static final String TAG =
		PassphraseApi.class.getSimpleName();

	private PassphraseApi() {}

	/**
	 * Passphraseを取得します。
	 * 
	 * @param callback 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void getPassphrase(ApiCallback callback) {
		new SakashoRequest()
			.setApiPath("/v2/passphrase")
			.setHttpMethod(1)
			.send(new CookedResponseDelegate(callback));
	}
}
