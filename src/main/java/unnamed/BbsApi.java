/*
 * Builds request paths and JSON bodies for the bulletin-board thread and comment endpoints, then
 * sends each through a new SakashoRequest whose response goes to a CookedResponseDelegate wrapping
 * the caller's callback. Every public method is static and follows the same order: check
 * arguments, build the path with threadPath or commentPath, add query parameters or a body, then
 * send. A rejected argument reports ErrorCode.ILLEGAL_ARGUMENT through CallbackUtil.sendError and
 * returns before any request is created. Create and update share body construction through
 * buildThreadBody and buildCommentBody.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsApi {
		
	private static final String TAG = BbsApi.class.getSimpleName();
	
	private BbsApi() { }
	
	/**
	 * @return 有効なthreadIdの場合true、そうでない場合false
	 */
	private static boolean isValidThreadId(int threadId) {
		// Zero is accepted and only negative ids are rejected; isValidMarkId applies the same rule
		// to mark ids and mark types.
		if (threadId < 0) {
			return false;
		}
		return true;
	}

	/**
	 * @return 有効なmarkの場合true、そうでない場合false
	 */
	private static boolean isValidMarkId(int markId) {
		if (markId < 0) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Returns a builder rather than a String so callers can keep appending query parameters or
	 * sub-paths; for threadId 12 it holds "/v1/bbs/threads/12". A negative id throws
	 * IllegalArgumentException, which each caller turns into an ILLEGAL_ARGUMENT callback.
	 */
	private static StringBuilder threadPath(int threadId) 
			throws IllegalArgumentException {

		if (!isValidThreadId (threadId)) {
			throw new IllegalArgumentException();
		}
		
		StringBuilder urlBuilder = new StringBuilder ();
		urlBuilder.append("/v1/bbs");
		urlBuilder.append("/threads/").append(threadId);
		
		return urlBuilder;
	}
	
	
	/**
	 * Extends the thread path with a comment segment, so (12, 5) gives
	 * "/v1/bbs/threads/12/comments/5". Both ids must be zero or more, otherwise
	 * IllegalArgumentException is thrown.
	 */
	private static StringBuilder commentPath(int threadId, int commentId)
			throws IllegalArgumentException {
		
		// The non-short-circuit | evaluates both checks, but the outcome matches ||: a negative
		// value in either id marks the pair invalid.
		boolean is_invalid = (!isValidThreadId(threadId)) | (!(commentId >= 0));

		if (is_invalid) {		
			throw new IllegalArgumentException ();
		}
		
		StringBuilder urlBuilder = new StringBuilder ();
		urlBuilder.append("/v1/bbs");
		urlBuilder.append("/threads/").append(threadId);
		urlBuilder.append("/comments/").append(commentId);
		
		return urlBuilder;
	}


	// フォーラムコメント取得
	public static void getComment(int threadId, int commentId,
			final ApiCallback callback) {

		// A single comment is fetched with a plain request. No method code or body is set, unlike
		// the create, update and delete calls below.
		StringBuilder urlBuilder;
		try {
			urlBuilder = commentPath(threadId, commentId); // コメントパス作成
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback,
					ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.send(new CookedResponseDelegate (callback));
		
		return;
	}

	// フォーラムコメント一覧取得
	public static void getComments(int threadId,
			int writerId, boolean exclude_deleted, int sortOrder, int page,
			int ipp, final ApiCallback callback) {
		
		// Comments are listed under the thread path itself. For threadId 7, page 2, ipp 10,
		// sortOrder 1, writerId 0 and exclude_deleted true, the final path is
		// "/v1/bbs/threads/7?page=2&ipp=10&sort_order=asc&exclude_deleted=1"; page and ipp pass
		// through unchecked.
		StringBuilder urlBuilder;
		try {
			urlBuilder = threadPath(threadId);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback,
					ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		// パラメータ部
		urlBuilder.append ("?page=").append (page);
		
		urlBuilder.append ("&ipp=").append (ipp);
		
		// ソート順指定 不正値処理を行う
		urlBuilder.append ("&sort_order=");
		
		// Only 0 (desc) and 1 (asc) are accepted. Any other value reports ILLEGAL_ARGUMENT after
		// the path is partly built; the partial builder is discarded because nothing has been sent
		// yet.
		switch (sortOrder) {
			case 0:
				urlBuilder.append ("desc");
				break;
			case 1:
				urlBuilder.append ("asc");
				break;
			default:
				CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
				return;
		}
		
		// writer_idにより絞込み
		if (writerId != 0) {
			// writerIDが0の場合はパラメータを付加しない
			urlBuilder.append ("&writer_id=").append (writerId);
		}

		// trueの場合のみパラメータを付加する
		if (exclude_deleted) {
			urlBuilder.append ("&exclude_deleted=1");
		}

		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.send(new CookedResponseDelegate (callback));
		
		return;
	}


	// コメントマーク一覧取得
	public static void getCommentMarks(int threadId, int commentId, int markId, 
			int page, int ipp, final ApiCallback callback) {

		// The mark id is checked before the thread and comment ids, so a negative markId is
		// reported first even when the path ids are also bad; either way the error code is the
		// same.
		if (!isValidMarkId(markId)) {
			CallbackUtil.sendError (callback,
					ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		StringBuilder urlBuilder;
		try {
			urlBuilder = commentPath(threadId, commentId);			
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback,
					ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		// Example: thread 12, comment 5, mark 3, page 1 and ipp 20 give
		// "/v1/bbs/threads/12/comments/5/marks/3?page=1&ipp=20".
		urlBuilder.append("/marks").append ("/").append (markId);
		urlBuilder.append("?page=").append (page);
		urlBuilder.append("&ipp=").append (ipp);
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.send(new CookedResponseDelegate (callback));
	}


	// フォーラム一覧取得
	public static void getThreads(int filterOp, int filterByThreadOwnerId,
			String filterByThreadGroup, boolean excludeBlockedThreads,
			int sortBy, int sortOrder, int page, int ipp,
			final ApiCallback callback) {

		// No thread id is involved here, so this call can only fail on filterOp, sortBy or
		// sortOrder. Each is checked as its parameter is appended.
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append ("/v1/bbs/threads"); // 一覧なのでIDは無い
		
		// パラメータ部		
		// page ipp
		urlBuilder.append ("?page=").append (page);
		urlBuilder.append ("&ipp=").append (ipp);
		
		// オペレータ種類 不正値処理を行う
		urlBuilder.append ("&filter_op=");
		// 0 joins the filters with "and" and 1 with "or". The operator is written even when no
		// owner or group filter follows.
		switch (filterOp) {
			// andとorによるフィルタ処理を指定できる
			case 0:
				urlBuilder.append ("and");
				break;
			case 1:
				urlBuilder.append ("or");
				break;
			default:
				CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
				return;
		}
			
		// オーナーでフィルタ
		if (filterByThreadOwnerId != 0) {
			// An owner id of 0 leaves this parameter out entirely.
			urlBuilder.append ("&filter_by_thread_owner_id=").append (filterByThreadOwnerId);
		}
		
		// スレッドグループでフィルタ
		if (filterByThreadGroup != null) {
			// The group name is free text placed in the query string, so it is URL-encoded. Only
			// null skips it; an empty string still yields "&filter_by_thread_group=".
			urlBuilder.append ("&filter_by_thread_group=").append (
					EncodingUtil.urlEncode (filterByThreadGroup));
		}
		
		// ブロックされたスレッドを除外
		if (excludeBlockedThreads) {
			urlBuilder.append ("&exclude_blocked_threads=1"); 
		}

		// ソート種類 不正値処理を行う
		urlBuilder.append ("&sort_by=");
		// Codes outside 0 to 3 report ILLEGAL_ARGUMENT and return before sortOrder is examined, so
		// a bad sortBy masks a bad sortOrder.
		switch (sortBy) {
			case 0:
				urlBuilder.append ("last_comment_written_at");
				break;
			case 1:
				urlBuilder.append ("last_comment_updated_at");
				break;
			case 2:
				urlBuilder.append ("thread_created_at");
				break;
			case 3:
				urlBuilder.append ("thread_score");
				break;			
			default:
				CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
				return;
		}
		
		// ソートオーダー チェック
		urlBuilder.append ("&sort_order=");
		switch (sortOrder) {
			case 0:
				urlBuilder.append ("desc");
				break;
			case 1:
				urlBuilder.append ("asc");
				break;
			default:
				CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
				return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.send(new CookedResponseDelegate (callback));
		
		
	}


	
	// フォーラムスレッド作成
	public static void createThread(String title,
			String detail, String threadGroup, String extra,
			int minCommentBytes, int maxCommentBytes, int maxComments,
			int expireDays, int threadScore, int[] readAccess,
			int[] writeAccess, int[] updateAccess, int applyOwnerBlacklist,
			final ApiCallback callback) {
		
		// titleは必須
		if (title == null) {
			// Only title is required on create. updateThread passes the same fields without this
			// check, so a null title there simply leaves the key out of the body.
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append ("/v1/bbs/threads"); // スレッド生成なのでIDは無い
		
		JSONObject body;
	
		try {
			body = buildThreadBody(title, detail, threadGroup, extra,
					minCommentBytes, maxCommentBytes, maxComments,
					expireDays, threadScore, readAccess,
					writeAccess, updateAccess, applyOwnerBlacklist);
		} catch (JSONException e) {
			// JSONException comes from JSONObject.put inside buildThreadBody. It is reported with
			// a plain message instead of an ErrorCode, and no request is sent.
			CallbackUtil.sendError (callback, "System error"); // あるべきじゃないエラー
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		// Method code 1 with a JSON body goes to the collection path; updateThread uses code 2 on
		// the thread's own path.
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(1)
						.setRequestBody(new CookedRequestBody (body.toString()))
						.send(new CookedResponseDelegate (callback));
	}	// createThread
	
	
	/**
	 * Each field is added only when it carries a value: null strings, negative counts, and null or
	 * empty id arrays are omitted, so callers pass null or -1 to leave a field out. Shared by
	 * createThread and updateThread.
	 */
	private static JSONObject buildThreadBody(String title,
			String detail, String threadGroup, String extra, int minCommentBytes,
			int maxCommentBytes, int maxComments, int expireDays, int threadScore,
			int[] readAccess, int[] writeAccess, int[] updateAccess,
			int applyOwnerBlacklist) throws JSONException {

		JSONObject body = new JSONObject ();
		
		// null参照不正値など考慮
		
		if (title != null) {
			body.put ("title", title);
		}
		if (detail != null) {
			body.put ("detail", detail);
		}
		if (threadGroup != null) {
			body.put ("thread_group", threadGroup);
		}
		if (extra != null) {
			body.put ("extra", extra);
		}
		if (minCommentBytes >= 0) {
			body.put ("min_comment_bytes", minCommentBytes);
		}
		if (maxCommentBytes >= 0) {
			body.put ("max_comment_bytes", maxCommentBytes);
		}
		if (maxComments >= 0) {
			body.put ("max_comments", maxComments);
		}
		if (expireDays >= 0) {
			body.put ("expire_days", expireDays);
		}
		// thread_score has no skip value, so every create and update writes it, including 0 and
		// negative scores.
		body.put ("thread_score", threadScore);
		
		// Each access list becomes a JSON array of player ids in input order; duplicates are kept
		// as given.
		if (readAccess != null && readAccess.length > 0) {
			JSONArray player_ids = new JSONArray ();
			for (int id : readAccess) {
				player_ids.put (id);
			}
			body.put ("read_player_ids", player_ids);
		}
		if (writeAccess != null && writeAccess.length > 0) {
			JSONArray player_ids = new JSONArray ();
			for (int id : writeAccess) {
				player_ids.put (id);
			}
			body.put ("write_player_ids", player_ids);
		}
		if (updateAccess != null && updateAccess.length > 0) {
			JSONArray player_ids = new JSONArray ();
			for (int id : updateAccess) {
				player_ids.put (id);
			}
			body.put ("update_player_ids", player_ids);
		}
		
		// The int carries three states: a negative value omits the key, 0 sends false, and any
		// other value sends true (for example, 5 becomes true).
		if (applyOwnerBlacklist >= 0) {
			body.put ("apply_owner_blacklist",
					applyOwnerBlacklist != 0);
		}
		
		return body;

	}
	
	// フォーラムスレッド更新
	public static void updateThread(int threadId, String title, String detail,
            String threadGroup, String extra, int minCommentBytes,
            int maxCommentBytes, int maxComments, int expireDays, int threadScore,
            int[] readAccess, int[] writeAccess, int[] updateAccess,
            int applyOwnerBlacklist, final ApiCallback callback) {
        
		// The thread id is checked before the body is built, so a bad id never reaches JSON
		// construction.
		StringBuilder urlBuilder;
		try {
			urlBuilder = threadPath(threadId);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback,
					ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		JSONObject body;
		
		try {
			body = buildThreadBody(title, detail, threadGroup, extra, minCommentBytes,
					maxCommentBytes, maxComments, expireDays, threadScore, readAccess,
					writeAccess, updateAccess, applyOwnerBlacklist);
		} catch (JSONException e) {
			CallbackUtil.sendError (callback, "System error"); // あるべきじゃないエラー
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(2)
						.setRequestBody(new CookedRequestBody (body.toString()))
						.send(new CookedResponseDelegate (callback));
	}
	
	
	/**
	 * content, nickname and extra are added only when non-null, and reply_to only when nonzero, so
	 * 0 means not a reply. sage is always written as a boolean.
	 */
	private static JSONObject buildCommentBody(String content, String nickname,
			String extra, int replyTo, boolean sage) throws JSONException {

		JSONObject body = new JSONObject ();

		if (content != null) {
			body.put ("content", content);
		}
		if (nickname != null) {
			body.put ("nickname", nickname);
		}
		if (extra != null) {
			body.put ("extra", extra);
		}
		if (replyTo != 0) {
			body.put ("reply_to", replyTo);
		}
		body.put ("sage", sage);

		return body;

	}
	
	// フォーラムコメント作成
	public static void createComment(int threadId, String content,
			String nickname, String extra, int replyTo, boolean sage,
			final ApiCallback callback) {
		
		// contentは必須
		if (content == null) {
			// createComment requires content but updateComment does not, so an update with null
			// content sends a body without that key.
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		StringBuilder urlBuilder;
		try {
			// New comments post to the thread path itself, for example "/v1/bbs/threads/7", not to
			// a comments sub-path.
			urlBuilder = threadPath(threadId);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback,
					ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		JSONObject body;
		
		try {
			body = buildCommentBody(content, nickname, extra, replyTo, sage);
		}
		catch (JSONException e) {
			CallbackUtil.sendError (callback, "System error"); // あるべきじゃないエラー
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(1)
						.setRequestBody(new CookedRequestBody (body.toString()))
						.send(new CookedResponseDelegate (callback));
	}
	
	
	// フォーラムコメント更新
	public static void updateComment(int threadId, int commentId,
			String content, String nickname, String extra, int replyTo,
			boolean sage, final ApiCallback callback) {
		
		StringBuilder urlBuilder;
		try {
			// An update uses the comment's own path with method code 2, the same code that
			// updateThread and sendMark use.
			urlBuilder = commentPath(threadId, commentId);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		JSONObject body;
		
		try {
			body = buildCommentBody(content, nickname, extra, replyTo,sage);
		}
		catch (JSONException e) {
			CallbackUtil.sendError (callback, "System error"); // あるべきじゃないエラー
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(2)
						.setRequestBody(new CookedRequestBody (body.toString()))
						.send(new CookedResponseDelegate (callback));
	}
	
	
	// フォーラムスレッド削除
	public static void deleteThread(int threadId,
			final ApiCallback callback) {
		
		StringBuilder urlBuilder;
		try {
			// A delete sends method code 3 with no body; only the thread id is checked.
			urlBuilder = threadPath(threadId);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(3)
						.send(new CookedResponseDelegate (callback));
	}

	// フォーラムコメント削除
	public static void deleteComment(int threadId,
			int commentId, final ApiCallback callback) {
		
		StringBuilder urlBuilder;
		try {
			urlBuilder = commentPath(threadId, commentId);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(3)
						.send(new CookedResponseDelegate (callback));
	}


	// フォーラムコメントマーク
	public static void markComment(int threadId, int commentId,
			int markType, final ApiCallback callback) {
		// Mark and unmark differ only in the JSON key that carries markType; the path and method
		// code are identical.
		sendMark (threadId, commentId, markType, "mark_type",
				callback);
	
	}
	
	// フォーラムコメントマーク解除
	public static void unmarkComment(int threadId,
			int commentId, int markType, final ApiCallback callback) {

		sendMark (threadId, commentId, markType, "unmark_type",
				callback);
	
	}
	
	// マーク、マーク解除の共通処理
	private static void sendMark (int threadId, int commentId,
			int markType, String markTypeKey, final ApiCallback callback) {
		
		// A negative mark type is rejected by the same check used for mark ids.
		if (!isValidMarkId(markType)) {
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		StringBuilder urlBuilder;
		try {
			urlBuilder = commentPath(threadId, commentId);
			urlBuilder.append("/marks");
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		JSONObject body = new JSONObject ();
		try {
			// The body is a single pair. For example, unmarkComment(7, 5, 2, cb) sends
			// {"unmark_type":2} to "/v1/bbs/threads/7/comments/5/marks".
			body.put (markTypeKey, markType);
		} catch (JSONException e) {
			CallbackUtil.sendError (callback, "System error"); // あるべきじゃないエラー
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(2)
						.setRequestBody(new CookedRequestBody (body.toString()))
						.send(new CookedResponseDelegate (callback));
	}
	
	
}
