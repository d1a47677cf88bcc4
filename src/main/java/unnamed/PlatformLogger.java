package unnamed;

public class PlatformLogger implements SakashoNative {
}
