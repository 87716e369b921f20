package com.meldaria.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The database password as LICENSE.DAT keeps it: Base64 of its ISO-8859-1 bytes. */
public class PasswordFormat {
    /** Throws IllegalArgumentException for text that is not Base64; surrounding whitespace is ignored. */
    public static String unformat(String formatted) {
        return new String(Base64.getDecoder().decode(formatted.trim()), StandardCharsets.ISO_8859_1);
    }
}
