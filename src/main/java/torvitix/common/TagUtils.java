package torvitix.common;

public class TagUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The object as T, or null when it is null or of another type.
     */
    public static <T> T cast(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
