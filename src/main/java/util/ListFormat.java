/*
 * Builds a bracketed, comma-separated list of one value repeated: repeatList(3, "x") gives
 * "[x,x,x]", and a zero or negative count gives "[]". Loading the class reads z7.a once.
 */
package util;

import com.raltatia.sdk.common.throughput.TTQoSTestSize;
import com.raltatia.z7;

public final class ListFormat {

    static {
        TTQoSTestSize testSize = z7.a;
    }

    public static String repeatList(int count, String value) {
        if (count < 0) {
            return "[]";
        }
        final StringBuilder result = new StringBuilder().append("[");
        String prefix = "";
        for (int i = 0; i < count; i++) {
            result.append(prefix).append(value);
            prefix = ",";
        }
        return result.append("]").toString();

    }
}
