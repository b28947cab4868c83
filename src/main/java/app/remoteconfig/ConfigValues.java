/*
 * Typed accessors for one config value; getLong, getDouble and getBoolean may throw
 * IllegalArgumentException.
 */
package app.remoteconfig;

public interface ConfigValues {

    int getInt();

    long getLong() throws IllegalArgumentException;

    double getDouble() throws IllegalArgumentException;

    String getString();

    boolean getBoolean() throws IllegalArgumentException;
}
