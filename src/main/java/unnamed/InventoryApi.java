/*
 * Builds inventory requests from a list of category ids. Each method validates the ids first; if
 * validation fails it reports ILLEGAL_ARGUMENT through the callback and returns. Otherwise it
 * joins the ids into the request path and sends the request with a CookedResponseDelegate that
 * wraps the callback. The second method first refuses when SakashoSystem reports a Ralnevan
 * dependency, and it sends with HTTP method code 2 instead of the default.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class InventoryApi {

	public static void getInventories(final int[] categoryIds, final ApiCallback resultCallback) {
		final StringBuilder pathBuilder = new StringBuilder();
		try {
			IdValidator.validate(categoryIds);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		pathBuilder.append("/v1/inventories").append('/');
		// Commas go only between ids, so {3, 7, 12} yields /v1/inventories/3,7,12 with no trailing
		// comma.
		for (int i = 0; i < categoryIds.length; i++) {
			if (i > 0) {
				pathBuilder.append(',');
			}
			pathBuilder.append(categoryIds[i]);
		}

		new SakashoRequest()
			.setApiPath(pathBuilder.toString())
			.send(new CookedResponseDelegate(resultCallback));
	}

	public static void getInventoriesNonRalnevan(final int[] categoryIds, final ApiCallback resultCallback) {
		// This runs before argument checks, so under Ralnevan the error is UNSUPPORTED_API_CALLED
		// even when the ids are invalid.
		if (SakashoSystem.dependsOnRalnevan()) {
			CallbackUtil.sendError(resultCallback, ErrorCode.UNSUPPORTED_API_CALLED, null);
			return;
		}

		try {
			IdValidator.validate(categoryIds);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append("/v1/inventories").append('/');
		for (int i = 0; i < categoryIds.length; i++) {
			if (i > 0) {
				pathBuilder.append(',');
			}
			pathBuilder.append(categoryIds[i]);
		}

		// The path is the same as in getInventories; only the method code 2 differs.
		new SakashoRequest()
			.setApiPath(pathBuilder.toString())
			.setHttpMethod(2)
			.send(new CookedResponseDelegate(resultCallback));
	}

}
