/*
 * Marker type with a shared INSTANCE whose text form is "kotlin.Unit".
 */
package types;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    public final String toString() {
        return "kotlin.Unit";
    }
}
