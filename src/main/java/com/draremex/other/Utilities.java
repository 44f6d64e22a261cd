package com.draremex.other;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the screens.
 */
public class Utilities {

    // Four dotted octets 0-255 with an optional ":port" (1-5 digits, checked to be <= 65535).
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IP_ADDRESS = Pattern.compile(
            "^" + OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET + "(:([0-9]{1,5}))?$");

    private Utilities() {
    }

    /**
     * Joins two arrays. The result has the runtime type of a and keeps null slots.
     * Example: concat({p}, {q, null}) gives {p, q, null}.
     */
    public static <T> T[] concat(T[] a, T[] b) {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * True only for a dotted-quad IPv4 address such as "192.168.0.10" or "192.168.0.10:8080".
     * Host names, empty text and octets above 255 give false, so the caller can safely
     * parse the four parts as integers.
     */
    public static boolean isIpAddress(String address) {
        if (address == null) return false;
        java.util.regex.Matcher m = IP_ADDRESS.matcher(address);
        if (!m.matches()) return false;
        String port = m.group(6);
        return port == null || Integer.parseInt(port) <= 65535;
    }
}
