/*
 * Brings paths inside an OFD package to a single form that matches zip entry names: forward
 * slashes, no leading slash, and no empty, "." or ".." segments. resolvePath joins a relative
 * location onto its reference file's directory and then normalizes the result.
 */
package com.zenrovo.mark.sdk.mark.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * OFD 包内路径：条目名不带前导 /
 */
public class OfdPathUtil {

    private OfdPathUtil() {
    }

    /**
     * 相对 refFile 所在目录解析 loc；以 / 开头的 loc 为包内绝对路径
     */
    public static String resolvePath(String loc, String refFile) {
        loc = loc.trim();
        if (loc.startsWith("/")) {
            return normalizePath(loc);
        }
        String normalizedRef = normalizePath(refFile);
        int index = normalizedRef.lastIndexOf('/');
        // For example, loc "Res/a.png" with ref "/Doc_0/Document.xml" gives "Doc_0/" + loc =
        // "Doc_0/Res/a.png". A ref with no slash leaves loc unchanged.
        return normalizePath(index < 0 ? loc : normalizedRef.substring(0, index + 1) + loc);
    }

    /**
     * 去掉前导 /，消解 . 与 ..
     */
    public static String normalizePath(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.trim().replace('\\', '/').split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                // A ".." above the root is dropped without error, because pollLast on an empty
                // deque returns null, so "../a" gives "a".
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }
}
