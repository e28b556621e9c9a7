package com.smart.custom.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A tree state kept in memory.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static class Node<T> {
		final T id;
		final T parent;
		final int level;
		final List<T> children = new ArrayList<T>();
		boolean expanded;

		Node(T id, T parent, int level, boolean expanded) {
			this.id = id;
			this.parent = parent;
			this.level = level;
			this.expanded = expanded;
		}
	}

	private final HashMap<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private final List<T> roots = new ArrayList<T>();

	@Override
	public synchronized void addAfterChild(T parent, T child, boolean expanded) {
		Node<T> parentNode = parent == null ? null : nodes.get(parent);
		int level = parentNode == null ? 0 : parentNode.level + 1;
		nodes.put(child, new Node<T>(child, parentNode == null ? null : parent, level, expanded));
		if (parentNode == null) {
			roots.add(child);
		} else {
			parentNode.children.add(child);
		}
	}

	@Override
	public synchronized void clear() {
		nodes.clear();
		roots.clear();
	}

	@Override
	public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = nodes.get(id);
		if (node == null) {
			return null;
		}
		return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), isVisible(node), node.expanded);
	}

	private boolean isVisible(Node<T> node) {
		T parent = node.parent;
		while (parent != null) {
			Node<T> parentNode = nodes.get(parent);
			if (parentNode == null || !parentNode.expanded) {
				return false;
			}
			parent = parentNode.parent;
		}
		return true;
	}

	@Override
	public synchronized List<T> getChildren(T parent) {
		if (parent == null) {
			return new ArrayList<T>(roots);
		}
		Node<T> node = nodes.get(parent);
		return node == null ? new ArrayList<T>() : new ArrayList<T>(node.children);
	}

	@Override
	public synchronized List<T> getParentList(T id) {
		List<T> parents = new ArrayList<T>();
		Node<T> node = nodes.get(id);
		while (node != null && node.parent != null) {
			parents.add(node.parent);
			node = nodes.get(node.parent);
		}
		return parents;
	}

	@Override
	public synchronized List<T> getVisibleList() {
		List<T> visible = new ArrayList<T>();
		for (T root : roots) {
			addVisible(root, visible);
		}
		return visible;
	}

	private void addVisible(T id, List<T> visible) {
		visible.add(id);
		Node<T> node = nodes.get(id);
		if (node != null && node.expanded) {
			for (T child : node.children) {
				addVisible(child, visible);
			}
		}
	}

	@Override
	public synchronized int getVisibleCount() {
		return getVisibleList().size();
	}

	@Override
	public synchronized void expandDirectChildren(T id) {
		Node<T> node = nodes.get(id);
		if (node != null) {
			node.expanded = true;
		}
	}

	@Override
	public synchronized void expandEverythingBelow(T id) {
		Node<T> node = nodes.get(id);
		if (node != null) {
			node.expanded = true;
			for (T child : node.children) {
				expandEverythingBelow(child);
			}
		}
	}

	@Override
	public synchronized void collapseChildren(T id) {
		Node<T> node = nodes.get(id);
		if (node != null) {
			node.expanded = false;
		}
	}
}
