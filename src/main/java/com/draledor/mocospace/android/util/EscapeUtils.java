/*
 * A static, stateless wrapper that hands HTML decoding to Commons Lang's StringEscapeUtils.
 */
package com.draledor.mocospace.android.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML entity handling for text shown outside the web view.
 */
public class EscapeUtils {

    private EscapeUtils() {
    }

    /**
     * Turns HTML entities (named, decimal and hexadecimal) back into their characters; null gives
     * null.
     */
    public static String unescapeHtml(String html) {
        // For example, "Fish &amp; Chips" comes back as "Fish & Chips".
        return StringEscapeUtils.unescapeHtml(html);
    }
}
