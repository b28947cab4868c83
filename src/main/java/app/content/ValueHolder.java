/*
 * Mutable holder for one string, set and read through its public field.
 */
package app.content;

public final class ValueHolder{
    public String value;
}
