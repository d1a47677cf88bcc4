package unnamed;

/**
 * 空のリクエストボディ
 */
public final class EmptyRequestBody implements RequestBody {
	/**
	 * One shared zero-length array, returned by both getContent and getRawContent.
	 */
	private static final byte[] EMPTY = new byte[0];

	@Override
	public String getContentType() {
		return "application/octet-stream"; // when contentLength = 0
	}

	@Override
	public byte[] getContent() {
		return EMPTY;
	}

	@Override
	public byte[] getRawContent() {
		return EMPTY;
	}
}
