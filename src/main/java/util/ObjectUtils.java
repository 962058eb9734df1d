/*
 * Provides null-tolerant equality and a hash that multiplies by 31 over a class and its field
 * values.
 */
package util;

public class ObjectUtils {
    public static boolean equalsSafe(Object lhs, Object rhs) {
        return lhs == rhs || lhs != null && lhs.equals(rhs);
    }

    public static int hashAll(Class<?> clazz, Object... fields) {
        final int prime = 31;
        int result = 1;
        // A null class is skipped and null fields add 0. For example, null class and fields (null)
        // give 31*1+0 = 31.
        if (clazz != null) result = prime * result + clazz.hashCode();
        for (Object field : fields) {
            result = prime * result + (field == null ? 0 : field.hashCode());
        }
        return result;
    }
}
