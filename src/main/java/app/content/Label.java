/*
 * Holds a single mutable text value with no parsing logic.
 */
package app.content;

public final class Label {
	public String text;
}
