package unnamed;

/**
 * 空のリクエストボディ
 */
public final class EmptyRequestBody implements RequestBody {
	/**
	 * One shared zero-length array, returned by both getBytes and getRawBytes.
	 */
	private static final byte[] EMPTY = new byte[0];

	@Override
	public String getContentType() {
		return "application/octet-stream"; // when contentLength = 0
	}

	@Override
	public byte[] getBytes() {
		return EMPTY;
	}

	@Override
	public byte[] getRawBytes() {
		return EMPTY;
	}
}
