/*
 * Static helpers used when writing traces: replacing slashes, turning nanoseconds into millisecond
 * text, and two caches. One cache holds space strings per indentation width and the other holds
 * thread names looked up through the platform ThreadMXBean. Both caches are plain maps kept for
 * the life of the process.
 */
package de.drasaza.st.jmt.commons.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public final class Util {
    private Util() {
    }

    /**
     * Five fixed decimals, e.g. 1234567 ns gives 1.234567 ms and prints as "1.23457".
     */
    private static final DecimalFormat df = new DecimalFormat("0.00000");

    private static final Map<Integer, String> indentationCache = new HashMap<>();

    private static final Map<Long, String> threadNameCache = new HashMap<>();

    /**
     * Replaces all occurrences of '\' or '/' in the given string with '_'.
     * The replacement argument is not used.
     *
     * @param str         the given string
     * @param replacement the replacement
     * @return the new string with replaced occurrences
     */
    public static String replaceAllSlashes(String str, String replacement) {
        str = str.replace("\\", "_");
        str = str.replace("/", "_");
        return str;
    }

    public static String formatToMilliSeconds(double nanoSeconds) {
        return df.format(nanoSeconds * 1E-6); // translate nanoSeconds to milliSeconds
    }

    /**
     * Builds the string on the first request for a width and reuses it afterwards, e.g. 4 gives
     * four spaces. Zero or a negative width gives an empty string, which is cached too.
     */
    public static String getIndentationString(int indent) {
        String s = indentationCache.get(indent);
        if (s == null) {
            StringBuilder strb = new StringBuilder();
            for (int i = 0; i < indent; i++) {
                strb.append(" ");
            }
            s = strb.toString();
            indentationCache.put(indent, s);
        }
        return s;
    }

    /**
     * getThreadInfo returns null for a thread that is not alive, which is stored as "n/a". Entries
     * holding "n/a" are looked up again on every call, so a name found later replaces them. A real
     * name stays cached even after its thread ends.
     */
    public static String getCachedThreadName(long threadId) {
        String s = threadNameCache.get(threadId);
        if (s == null || "n/a".equals(s)) {
            String threadName = "n/a";
            ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(threadId);
            if (threadInfo != null) {
                threadName = threadInfo.getThreadName();
            }
            threadNameCache.put(threadId, threadName);
            s = threadName;
        }
        return s;
    }
}
