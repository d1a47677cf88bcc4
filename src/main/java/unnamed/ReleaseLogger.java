/*
 * Empty logger class; it only carries the SakashoLogger marker type.
 */
package unnamed;

public class ReleaseLogger implements SakashoLogger {
}
