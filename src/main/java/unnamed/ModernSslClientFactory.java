package unnamed;

/**
 * API レベル 22 以上の SSL 通信をサポートする
 */
public class ModernSslClientFactory extends LegacySslClientFactory {
}
