package com.smart.custom.treeview;

/**
 * Fills a tree state node by node.
 */
public class TreeNodeBuilder<T> {

	private final TreeStateManager<T> manager;

	public TreeNodeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/** Empties the tree, to build it again. */
	public void reset() {
		manager.clear();
	}

	/** Adds a node under the parent (null for the top level); an expanded node shows its children. */
	public void addNode(T parent, T child, boolean expanded) {
		manager.addAfterChild(parent, child, expanded);
	}
}
