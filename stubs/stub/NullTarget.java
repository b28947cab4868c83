// Stand-in for the library type (name lost to R8) that the copied dispatcher's throwing branch
// casts its target to; no member of it is called.
package stub;

public final class NullTarget {
}
