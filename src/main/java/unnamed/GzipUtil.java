/*
 * Decompresses a gzip byte array in memory by reading it through GZIPInputStream into a
 * ByteArrayOutputStream in 16 KiB chunks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import jp.obtarel.sakasho.core.SakashoSystem;

public class GzipUtil {

	private static final String TAG = GzipUtil.class.getSimpleName();

	private static final byte[] EMPTY_BYTES = new byte[0];

	private GzipUtil() { }

	/**
	 * バイト配列を受け取って解凍処理をします。
	 * @param bytes gzip圧縮されたバイト配列
	 * @return 展開されたデータ、または長さ0の配列
	 */
	public static byte[] gunzip(byte[] bytes) {

		GZIPInputStream gzIn = null;
		ByteArrayOutputStream baos = null;

		try {
			gzIn = new GZIPInputStream(new ByteArrayInputStream(bytes));
			baos = new ByteArrayOutputStream();

			byte[] buf = new byte[16 * 1024];
			int count = 0;

			while ((count = gzIn.read(buf)) != -1) {
				baos.write(buf, 0, count);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			// Corrupt or non-gzip input returns the zero-length array, so callers can't tell a
			// failure from empty content by the result alone.
			SakashoSystem.getLogger();
			return EMPTY_BYTES;
		} finally {
			// Both streams are closed in finally, so the success and failure paths release them
			// the same way; errors while closing are ignored.
			if (gzIn != null) {
				try {
					gzIn.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
}
