package com.smart.custom.treeview;

import java.util.List;

/**
 * Keeps a tree of node ids and which nodes are expanded; a node is visible while every node above
 * it is expanded. The null id stands for the invisible root above the top-level nodes.
 */
public interface TreeStateManager<T> {

	/** Adds a node under the parent (null for the top level), after its existing children. */
	void addAfterChild(T parent, T child, boolean expanded);

	/** Removes every node. */
	void clear();

	TreeNodeInfo<T> getNodeInfo(T id);

	/** The direct children of the node, or the top-level nodes for null. */
	List<T> getChildren(T parent);

	/** The nodes above this one, from its parent up to the top level. */
	List<T> getParentList(T id);

	/** The visible nodes, in the order they are shown. */
	List<T> getVisibleList();

	int getVisibleCount();

	void expandDirectChildren(T id);

	void expandEverythingBelow(T id);

	void collapseChildren(T id);
}
