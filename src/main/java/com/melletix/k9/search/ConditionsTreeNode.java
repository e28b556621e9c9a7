package com.melletix.k9.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.search.SearchSpecification.SearchCondition;

/**
 * A tree of search conditions joined by AND and OR. Nodes are never changed: and/or return a new
 * root, so a tree can be shared between searches.
 */
public class ConditionsTreeNode implements Parcelable {

    public enum Operator {
        AND, OR, CONDITION
    }

    public final Operator operator;
    public final ConditionsTreeNode left;
    public final ConditionsTreeNode right;
    public final SearchCondition condition;

    public ConditionsTreeNode(SearchCondition condition) {
        this(Operator.CONDITION, null, null, condition);
    }

    private ConditionsTreeNode(Operator operator, ConditionsTreeNode left, ConditionsTreeNode right,
                               SearchCondition condition) {
        this.operator = operator;
        this.left = left;
        this.right = right;
        this.condition = condition;
    }

    public ConditionsTreeNode and(ConditionsTreeNode other) {
        return new ConditionsTreeNode(Operator.AND, this, other, null);
    }

    public ConditionsTreeNode or(SearchCondition condition) {
        return new ConditionsTreeNode(Operator.OR, this, new ConditionsTreeNode(condition), null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(operator.name());
        if (operator == Operator.CONDITION) {
            dest.writeParcelable(condition, flags);
        } else {
            dest.writeParcelable(left, flags);
            dest.writeParcelable(right, flags);
        }
    }

    public static final Creator<ConditionsTreeNode> CREATOR = new Creator<ConditionsTreeNode>() {
        @Override
        public ConditionsTreeNode createFromParcel(Parcel source) {
            Operator operator = Operator.valueOf(source.readString());
            ClassLoader loader = ConditionsTreeNode.class.getClassLoader();
            if (operator == Operator.CONDITION) {
                return new ConditionsTreeNode((SearchCondition) source.readParcelable(loader));
            }
            ConditionsTreeNode left = source.readParcelable(loader);
            ConditionsTreeNode right = source.readParcelable(loader);
            return new ConditionsTreeNode(operator, left, right, null);
        }

        @Override
        public ConditionsTreeNode[] newArray(int size) {
            return new ConditionsTreeNode[size];
        }
    };
}
