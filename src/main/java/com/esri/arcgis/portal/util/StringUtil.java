package com.esri.arcgis.portal.util;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtil {

    public enum NormalizationType {
        LOWER
    }

    /**
     *  Unicode-normalizes a string (NFKC) and applies the given case mapping,
     *  independent of the default locale. Returns null for null.
     */
    public static String normalize(String s, NormalizationType type) {
        if (s == null) {
            return null;
        }
        // NFKC folds compatibility forms, so a fullwidth "Ａ" becomes "A". Locale.ROOT keeps "I"
        // from lowering to a dotless i.
        String n = Normalizer.normalize(s, Normalizer.Form.NFKC);
        return type == NormalizationType.LOWER ? n.toLowerCase(Locale.ROOT) : n;
    }
}
