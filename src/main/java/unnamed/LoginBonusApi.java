package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * API class for login bonuses.
 */
public final class LoginBonusApi {

	/**
	 * Returns the status of the given login bonuses
	 * @param idList
	 * 				List of ids that you want to get login bonus statuses
	 * @param resultCallback
	 * 				A callback to be notified of the
	 * 				API result.
	 */
	public static void getLoginBonusStatus(final int[] idList, final ApiCallback resultCallback) {
		final StringBuilder pathBuilder = new StringBuilder();
		try {
			IdValidator.validate(idList);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// e.g. {1,2} gives "/v1/login_bonuses/1,2/status".
		pathBuilder.append("/v1/login_bonuses").append('/');
		for (int i = 0; i < idList.length; i++) {
			if (i > 0) {
				pathBuilder.append(',');
			}
			pathBuilder.append(idList[i]);
		}
		pathBuilder.append('/').append("status");

		new SakashoRequest()
			.setApiPath(pathBuilder.toString())
			.send(new CookedResponseDelegate(resultCallback));
	}

	/**
	 * Claims the login bonuses with the given ids
	 * @param idList
	 * 				A list of ids that you want to claim
	 * @param resultCallback
	 * 				A callback to be notified of the
	 * 				API result.
	 */
	public static void claimLoginBonus(final int[] idList, final ApiCallback resultCallback) {
		try {
			IdValidator.validate(idList);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder pathBuilder = new StringBuilder();
		// The claim path has no "/status" suffix and uses method code 1, e.g. {1,2} gives
		// "/v1/login_bonuses/1,2".
		pathBuilder.append("/v1/login_bonuses").append('/');
		for (int i = 0; i < idList.length; i++) {
			if (i > 0) {
				pathBuilder.append(',');
			}
			pathBuilder.append(idList[i]);
		}

		new SakashoRequest()
			.setApiPath(pathBuilder.toString())
			.setHttpMethod(1)
			.send(new CookedResponseDelegate(resultCallback));
	}

}
