/*
 * Rejects bad request inputs by throwing IllegalArgumentException at the first problem it finds;
 * the String[] form checks the array itself before checking each string.
 */
package unnamed;

/**
 * Checks the ids and texts that callers put into requests. Each failure throws
 * IllegalArgumentException.
 */
public final class IdValidator {
    private IdValidator() {}

    public static void validate(String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("null or empty");
        }
    }

    public static void validate(String[] values) {
        // The cast selects the Object[] overload, which rejects a null array or a null element
        // before the loop runs; without the cast, this method would call itself.
        validate((Object[]) values);
        for (String value : values) {
            validate(value);
        }
    }

    /**
     * Only a null array is rejected; an empty array and any values pass.
     */
    public static void validate(int[] values) {
        if (values == null) {
            throw new IllegalArgumentException("null array");
        }
    }

    public static void validate(Object[] values) {
        if (values == null) {
            throw new IllegalArgumentException("null array");
        }
        for (Object value : values) {
            if (value == null) {
                throw new IllegalArgumentException("null element");
            }
        }
    }
}
