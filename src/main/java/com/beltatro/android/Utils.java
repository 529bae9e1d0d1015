package com.beltatro.android;

import android.net.Uri;

public class Utils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when both URIs have the same scheme, authority and path; the query is ignored.
     */
    public static boolean matchUris(Uri a, Uri b) {
        return equalsIgnoreCase(a.getScheme(), b.getScheme())
                && equalsIgnoreCase(a.getAuthority(), b.getAuthority())
                && pathOf(a).equals(pathOf(b));
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String pathOf(Uri uri) {
        return uri.getPath() == null ? "" : uri.getPath();
    }
}
