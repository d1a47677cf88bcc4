package unnamed;

public class DebugLogger implements SakashoNative {
}
