package com.brivalor.tritonapp.util;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Locale;

public abstract class StringUtil {
    /**
     * Remove all accents from a string.
     * Ex.: "Crème" -> "Creme"
     */
    public static String removeAccents(String s) {
        // NFD splits accented letters into base letter plus combining mark; stripping non-ASCII
        // then keeps the base, though other non-ASCII characters are removed too.
        return TextUtils.isEmpty(s) ? s :
                Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }


    /**
     * 64-bit polynomial hash of the string, computed like String.hashCode()
     * but with a different seed.
     */
    public static long hash(String s) {
        // Overflow wraps silently, as in String.hashCode(). Throws on a null string.
        long hash = 1125899906842597L; // prime
        int len = s.length();

        for (int i = 0; i < len; i++) {
            hash = 31 * hash + s.charAt(i);
        }

        return hash;
    }

    /**
     * Remove all [ by | ft | feat | and | the ] remove space, duplicated letters and make
     * the string lower case.
     */
    public static String scrubString(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Surrounding spaces let the filler words match at the start and end, e.g. "The Band"
            // -> " the band " -> "band".
            str = " " + str + " ";

            // Collapsing repeated characters runs before the filler words are removed, so "feeat"
            // is also dropped as "feat".
            str = StringUtil.removeAccents(str.toLowerCase(Locale.getDefault()))
                    .replaceAll("(\\w)\\1+", "$1")
                    .replaceAll("[^a-z0-9 ]", "")
                    .replaceAll("( by | ft | feat | the | and )", "")
                    .replace(" ", "");
        }

        return str;
    }
}
