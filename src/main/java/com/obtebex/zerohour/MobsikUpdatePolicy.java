package com.obtebex.zerohour;

import java.math.BigInteger;

final class MobsikUpdatePolicy {
    /**
     * Compares numeric runs left to right, treating missing runs as zero, so "1.4" equals "1.4.0".
     * Returns true only when candidate ranks higher than local; unparseable input gives false.
     */
    static boolean newer(String candidate, String local) {
        String c = clean(candidate), l = clean(local);
        if (c == null || l == null) return false;
        String[] a = c.split("[^0-9]+"), b = l.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = new BigInteger(i < a.length ? a[i] : "0").compareTo(
                    new BigInteger(i < b.length ? b[i] : "0"));
            if (x != 0) return x > 0;
        }
        return false;
    }
    private static String clean(String s) {
        if (s == null) return null;
        s = s.trim().replaceFirst("^[vV]", "");
        return s.length() <= 80 && s.matches(
                "[0-9]+(?:[.][0-9]+)*(?:[-+]mobsik[.][0-9]+(?:-[a-z]+)*)?") ? s : null;
    }
}
