/*
 * Loads the native sakasho library once, when the class is initialized; a load failure is caught
 * and not rethrown.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

public class SakashoNativeLoader {
	@SuppressWarnings("unused")
	private static final String TAG = SakashoNativeLoader.class.getSimpleName();

	static {
		try {
			System.loadLibrary("sakasho");
		} catch (UnsatisfiedLinkError e) {
			SakashoSystem.getLogger();
		}
	}
}
