package unnamed;

/**
 * Defines the error code for each API call failure.
 */
public final class ErrorCode {

    /**
     * The code string repeats the constant's name exactly, e.g. "SESSION_NOT_FOUND". Keep the two
     * equal when adding a constant. Many constants share a number, so this string is what tells
     * them apart.
     */
    private String code;
    /**
     * Only values below 600 are HTTP statuses, and 511 is used for the store server. 600 to 609
     * cover failures inside the client, and 1001 to 1202 cover purchase, login and GCM outcomes.
     * Many constants share a value, for example every 400 request error, so this number alone
     * never identifies the error.
     */
    private int httpStatus;

    /**
     * Purchasing is disabled.
     */
    public static final ErrorCode PURCHASE_DISABLED = new ErrorCode("PURCHASE_DISABLED", 403);
    /** Request Errors */
    /**
     * Parameters are not allowed.
     */
    public static final ErrorCode REQUEST_PARAMETER_NOT_ALLOWED = new ErrorCode("REQUEST_PARAMETER_NOT_ALLOWED", 400);
    /**
     * Body is not allowed.
     */
    public static final ErrorCode REQUEST_BODY_NOT_ALLOWED = new ErrorCode("REQUEST_BODY_NOT_ALLOWED", 400);
    /**
     * The message could not be parsed as JSON.
     */
    public static final ErrorCode MESSAGE_JSON_PARSE_ERROR = new ErrorCode("MESSAGE_JSON_PARSE_ERROR", 400);
    /**
     * The label was not found.
     */
    public static final ErrorCode LABEL_NOT_FOUND = new ErrorCode("LABEL_NOT_FOUND", 400);
    /**
     * Can't parse the log json.
     */
    public static final ErrorCode LOG_JSON_PARSE_ERROR = new ErrorCode("LOG_JSON_PARSE_ERROR", 400);
    /**
     * The player data could not be parsed as JSON.
     */
    public static final ErrorCode PLAYER_DATA_JSON_PARSE_ERROR = new ErrorCode("PLAYER_DATA_JSON_PARSE_ERROR", 400);
    /**
     * The platform receipt is invalid.
     */
    public static final ErrorCode PLATFORM_RECEIPT_INVALID = new ErrorCode("PLATFORM_RECEIPT_INVALID", 400);
    /**
     * The session of the player was not found.
     */
    public static final ErrorCode SESSION_NOT_FOUND = new ErrorCode("SESSION_NOT_FOUND", 401);
    /**
     * The player token is invalid.
     */
    public static final ErrorCode INVALID_PLAYER_TOKEN = new ErrorCode("INVALID_PLAYER_TOKEN", 400);
    /**
     * The event_id is empty or starts with an underscore.
     */
    public static final ErrorCode INVALID_EVENT_ID = new ErrorCode("INVALID_EVENT_ID", 400);
    /**
     * The value of json_data is null or not valid JSON.
     */
    public static final ErrorCode INVALID_JSON_DATA = new ErrorCode("INVALID_JSON_DATA", 400);
    /**
     * Too many logs. Make sure you send up to 10 logs in one request.
     */
    public static final ErrorCode EXCEEDED_MAX_LOGS = new ErrorCode("EXCEEDED_MAX_LOGS", 400);
    /**
     * The size of json data is over the limit.
     */
    public static final ErrorCode EXCEEDED_MAX_JSON_DATA_SIZE = new ErrorCode("EXCEEDED_MAX_JSON_DATA_SIZE", 400);
    /**
     * The client version is older than required.
     */
    public static final ErrorCode OLDER_REQUIREMENT_CLIENT_VERSION = new ErrorCode("OLDER_REQUIREMENT_CLIENT_VERSION", 400);

    /**
     * The token could not be decoded.
     */
    public static final ErrorCode JWT_DECODE_ERROR = new ErrorCode("JWT_DECODE_ERROR", 400);

    /** Authentication */
    /**
     * The device token is not ready.
     */
    public static final ErrorCode DEVICE_TOKEN_NOT_READY = new ErrorCode("DEVICE_TOKEN_NOT_READY", 403);
    /**
     * The age of the player is unknown.
     */
    public static final ErrorCode PLAYER_AGE_UNKNOWN = new ErrorCode("PLAYER_AGE_UNKNOWN", 403);
    /**
     * The account status of the player is SERVER_ACCESS_DENY.
     */
    public static final ErrorCode PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY = new ErrorCode("PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY", 403);
    /**
     * The account status of the player is BBS_SERVER_ACCESS_DENY.
     */
    public static final ErrorCode PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY = new ErrorCode("PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY", 403);
    /**
     * Access to the master group is forbidden.
     */
    public static final ErrorCode MASTER_GROUP_FORBIDDEN = new ErrorCode("MASTER_GROUP_FORBIDDEN", 403);
    /**
     * Player does not have the required right.
     */
    public static final ErrorCode RIGHT_REQUIRED = new ErrorCode("RIGHT_REQUIRED", 403);

    /** Not Found */
    /**
     * The currency id was not found.
     */
    public static final ErrorCode CURRENCY_ID_NOT_FOUND = new ErrorCode("CURRENCY_ID_NOT_FOUND", 404);
    /**
     * There's no such purchase transaction.
     */
    public static final ErrorCode TRANSACTION_NOT_FOUND = new ErrorCode("TRANSACTION_NOT_FOUND", 404);
    /**
     * The platform product ID is not registered.
     */
    public static final ErrorCode PLATFORM_PRODUCT_ID_NOT_REGISTERED = new ErrorCode("PLATFORM_PRODUCT_ID_NOT_REGISTERED", 404);
    /**
     * No in-app billing public key was found for this application.
     */
    public static final ErrorCode IAB_APP_PUBLIC_KEY_NOT_FOUND = new ErrorCode("IAB_APP_PUBLIC_KEY_NOT_FOUND", 404);
    /**
     * The player was not found.
     */
    public static final ErrorCode PLAYER_NOT_FOUND = new ErrorCode("PLAYER_NOT_FOUND", 404);
    /**
     * There's no active game for the application.
     */
    public static final ErrorCode ACTIVE_GAME_NOT_FOUND = new ErrorCode("ACTIVE_GAME_NOT_FOUND", 404);
    /**
     * Requested product is not found.
     */
    public static final ErrorCode PRODUCT_NOT_FOUND = new ErrorCode("PRODUCT_NOT_FOUND", 404);

    /** 406 Not Acceptable */
    /**
     * The target player data can not be recovered.
     */
    public static final ErrorCode RECOVERY_ERROR = new ErrorCode("RECOVERY_ERROR", 406);

    /**
     * Conflict
     */
    /**
     * The purchase transaction already exists for the product.
     */
    public static final ErrorCode PRODUCT_TRANSACTION_EXISTS = new ErrorCode("PRODUCT_TRANSACTION_EXISTS", 409);

    /**
     * Transaction invalid
     */
    public static final ErrorCode TRANSACTION_INVALID = new ErrorCode("TRANSACTION_INVALID", 409);
    /**
     * The product quantity limit was exceeded.
     */
    public static final ErrorCode EXCEEDED_PRODUCT_QUANTITY_LIMIT = new ErrorCode("EXCEEDED_PRODUCT_QUANTITY_LIMIT", 409);
    /**
     * Exceeds total monthly amount spent.
     */
    public static final ErrorCode MONTHLY_TOTAL_AMOUNT_OVER = new ErrorCode("MONTHLY_TOTAL_AMOUNT_OVER", 409);
    /**
     * The player has already been created.
     */
    public static final ErrorCode PLAYER_ALREADY_CREATED = new ErrorCode("PLAYER_ALREADY_CREATED", 409);

    /**
     * Insufficient lots.
     */
    public static final ErrorCode INSUFFICIENT_LOTS = new ErrorCode("INSUFFICIENT_LOTS", 409);

    /**
     * These two carry no description. Like the other conflict codes they use 409, so only getCode
     * tells them apart from INSUFFICIENT_LOTS and the rest.
     */
    public static final ErrorCode MASTER_GROUP_STACK_PERIOD_OVERFLOW = new ErrorCode("MASTER_GROUP_STACK_PERIOD_OVERFLOW", 409);
    public static final ErrorCode RIGHT_STACK_PERIOD_OVERFLOW = new ErrorCode("RIGHT_STACK_PERIOD_OVERFLOW", 409);

    /**
     * Sakasho back-end server has internal errors.
     */
    public static final ErrorCode INTERNAL_SERVER_ERROR = new ErrorCode("INTERNAL_SERVER_ERROR", 500);

    /**
     * The application is under maintenance.
     */
    public static final ErrorCode APPLICATION_UNDER_MAINTENANCE = new ErrorCode("APPLICATION_UNDER_MAINTENANCE", 503);

    /**
     * The store server has internal errors.
     */
    public static final ErrorCode STORE_SERVER_ERROR = new ErrorCode("STORE_SERVER_ERROR", 511);

    /**
     * The error occured in sakasho client code.
     */
    public static final ErrorCode INTERNAL_CLIENT_ERROR = new ErrorCode("INTERNAL_CLIENT_ERROR", 600);
    /**
     * The argument passed is invalid.
     */
    public static final ErrorCode ILLEGAL_ARGUMENT = new ErrorCode("ILLEGAL_ARGUMENT", 602);
    /**
     * The exception occured while sending/receiving data.
     */
    public static final ErrorCode NETWORK_ERROR = new ErrorCode("NETWORK_ERROR", 603);
    /**
     * An unsupported API is called.
     */
    public static final ErrorCode UNSUPPORTED_API_CALLED = new ErrorCode("UNSUPPORTED_API_CALLED", 604);
    /**
     * The request is unable to process because a session of a player has been closed.
     */
    public static final ErrorCode PLAYER_SESSION_CLOSED = new ErrorCode("PLAYER_SESSION_CLOSED", 605);
    /**
     * The user-initiation logout is cancelled.
     */
    public static final ErrorCode LOGOUT_CANCELLED = new ErrorCode("LOGOUT_CANCELLED", 606);
    /**
     * Another process is in progress.
     */
    public static final ErrorCode ANOTHER_PROCESS_IN_PROGRESS = new ErrorCode("ANOTHER_PROCESS_IN_PROGRESS", 607);
    /**
     * The API call is cancelled.
     */
    public static final ErrorCode API_CALL_CANCELLED = new ErrorCode("API_CALL_CANCELLED", 608);
    /**
     * The API needs the Ralnevan SDK, which this build does not use.
     */
    public static final ErrorCode RALNEVAN_NOT_AVAILABLE = new ErrorCode("RALNEVAN_NOT_AVAILABLE", 609);

    /**
     * Error 1xxx
     */

    /**
     * The purchase transaction has failed.
     */
    public static final ErrorCode PURCHASING_FAILED = new ErrorCode("PURCHASING_FAILED", 1001);
    /**
     * The purchase transaction has been cancelled.
     */
    public static final ErrorCode PURCHASING_CANCELLED = new ErrorCode("PURCHASING_CANCELLED", 1002);
    /**
     * The purchasing activity did not take over the purchase in time.
     */
    public static final ErrorCode PURCHASING_ACTIVITY_TIMEOUT = new ErrorCode("PURCHASING_ACTIVITY_TIMEOUT", 1003);
    /**
     * The user-initiation login is cancelled.
     */
    public static final ErrorCode LOGIN_CANCELLED = new ErrorCode("LOGIN_CANCELLED", 1101);
    /**
     * The login process is already started.
     */
    public static final ErrorCode LOGIN_IN_PROGRESS = new ErrorCode("LOGIN_IN_PROGRESS", 1102);
    /**
     * GCM is not supported.
     */
    public static final ErrorCode GCM_NOT_SUPPORTED = new ErrorCode("GCM_NOT_SUPPORTED", 1202);

    /**
     * Private, so the constants in this class are the only instances. equals and hashCode are not
     * overridden, so two references are equal only when they are the same constant. Comparing with
     * == against a constant therefore works.
     */
    private ErrorCode(String code, int httpStatus) {
        this.code = code;
        this.httpStatus = httpStatus;
    }

    /**
     * Returns the constant's name string. It is never null for the constants defined here.
     */
    public final String getCode() {
        return code;
    }

    /**
     * Returns the stored number, which may lie outside the HTTP range, e.g. 1101 for
     * LOGIN_CANCELLED. Do not hand it to code that expects a real status.
     */
    public final int getHttpStatus() {
        return httpStatus;
    }
}
