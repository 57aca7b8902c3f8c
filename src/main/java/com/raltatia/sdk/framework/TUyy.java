/*
 * Holds public values that default to -16384 or "-16384", with z and A as "[]", C and D as 0, a
 * and b false, and k and l from a9.NOT_PERFORMED. The no-argument constructor keeps all of these
 * defaults. The three-argument constructor puts one code into both k and l, stores c and d, and
 * rewrites most other fields with -32768, leaving a, b, g to j, z, A, B, C and D as they were.
 */
package com.raltatia.sdk.framework;

import com.raltatia.a9;
import com.raltatia.xd;

import java.util.Locale;

public final class TUyy {

    public boolean a = false;
    public boolean b = false;
    public long c = -16384;
    public long d = -16384;
    public double e = -16384;
    public double f = -16384;
    public String g = "-16384";
    public String h = "-16384";
    public String i = "-16384";
    public String j = "-16384";
    public int k = a9.NOT_PERFORMED.a();
    public int l = a9.NOT_PERFORMED.a();
    public int m = -16384;
    public int n = -16384;
    public int o = -16384;
    public int p = -16384;
    public int q = -16384;
    public String r = "-16384";
    public String s = "-16384";
    public String t = "-16384";
    public double u = -16384;
    public double v = -16384;
    public long w = -16384;
    /**
     * B is built the same way with 2, but the three-argument constructor rebuilds only x and y.
     */
    public String x = xd.a(1, "-16384");
    public String y = xd.a(3, "-16384");
    public String z = "[]";
    public String A = "[]";
    public String B = xd.a(2, "-16384");
    public int C = 0;
    public int D = 0;
    public String E = "-16384";

    public TUyy(int k, long c, long d) {
        this.k = k;
        this.l = k;
        this.c = c;
        this.d = d;

        // Measurement fields get the -32768 sentinel instead of the -16384 default
        this.e = -32768;
        this.f = -32768;
        this.m = -32768;
        this.n  = -32768;
        this.o = -32768;
        this.p = -32768;
        this.q = -32768;
        this.r = "-32768";
        this.s = "-32768";
        this.t = "-32768";
        this.u = -32768;
        this.v = -32768;
        this.w = -32768;
        this.x = xd.a(1, "-32768");
        this.y = xd.a(3, "-32768");
        this.E = "-32768";
    }

    public TUyy() {}

    /**
     * A pair of long values, formatted as "[a,b]".
     */
    public static final class TUw4 {
        public final long a;
        public final long b;

        public TUw4(long a, long b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps ASCII digits whatever the device locale is; the pair (3, -7)
            // prints as [3,-7].
            return String.format(Locale.ENGLISH, "[%d,%d]", a, b);
        }
    }
}
