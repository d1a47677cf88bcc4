package unnamed;

public class DefaultLogger implements SakashoNative {
}
