// Stand-in for the Tealium 5.x SDK (not served) logger (R8 name me.b_2): only its level is set.
package me;

public final class b_2 {
    /** Lowest android.util.Log priority that is written; Integer.MAX_VALUE writes nothing. */
    public int b = Integer.MAX_VALUE;
}
