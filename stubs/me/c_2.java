// Stand-in for the Tealium 5.x SDK (not served) message router interface (R8 name me.c_2).
package me;

public interface c_2 {
}
