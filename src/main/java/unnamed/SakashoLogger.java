package unnamed;

/**
 * Marker type of the SDK's logger.
 */
public interface SakashoLogger {
}
