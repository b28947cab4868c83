/*
 * Declares the read-only view of a sortable list entry: position, identity, display text, icon,
 * kind and visibility flags.
 */
package app.content;

public interface OrderedItem {

	int getOrder();

	String getId();

	String getName();

	String getSubtitle();

	String  getIconUrl();

	A2PMessage getItemKind();

	boolean isAvailable();

	boolean isHidden();

	Boolean isFlagged();

}
