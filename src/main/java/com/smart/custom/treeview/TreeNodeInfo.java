/*
 * Holds an immutable snapshot of one tree node: its id, depth level, whether it has children and
 * whether it is visible, plus an expanded flag.
 */
package com.smart.custom.treeview;

public class TreeNodeInfo<T> {
    private final T nodeId;
    private final int level;
    private final boolean withChildren;
    private final boolean visible;
    /**
     * Unlike the other fields, this one is public and non-final, so callers can change the
     * expanded state directly after construction, and getExpanded returns the current value.
     */
    public boolean expanded;

    public TreeNodeInfo(T nodeId, int level, boolean withChildren,
                        boolean visible, boolean expanded) {
        super();
        this.nodeId = nodeId;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public T getNodeId() {
        return nodeId;
    }

    public boolean getWithChildren() {
        return withChildren;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "TreeNodeInfo [id=" + nodeId + ", level=" + level + ", withChildren=" + withChildren + ", visible="
                + visible + ", expanded=" + expanded + "]";
    }

}
