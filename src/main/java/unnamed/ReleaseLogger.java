package unnamed;

public class ReleaseLogger implements SakashoNative {
}
