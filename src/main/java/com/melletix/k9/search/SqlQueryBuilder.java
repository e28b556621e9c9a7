package com.melletix.k9.search;

import com.melletix.k9.Account;
import com.melletix.k9.search.SearchSpecification.SearchCondition;

import java.util.List;

/**
 * Writes a conditions tree as the WHERE clause of a query over the message list; every value
 * goes into the argument list.
 */
public class SqlQueryBuilder {

    public static void buildWhereClause(Account account, ConditionsTreeNode node, StringBuilder query,
                                        List<String> selectionArgs) {
        if (node == null) {
            query.append("1");
            return;
        }
        if (node.operator == ConditionsTreeNode.Operator.CONDITION) {
            appendCondition(node.condition, query, selectionArgs);
            return;
        }
        query.append("(");
        buildWhereClause(account, node.left, query, selectionArgs);
        query.append(node.operator == ConditionsTreeNode.Operator.AND ? " AND " : " OR ");
        buildWhereClause(account, node.right, query, selectionArgs);
        query.append(")");
    }

    private static void appendCondition(SearchCondition condition, StringBuilder query, List<String> selectionArgs) {
        if (condition.field == SearchSpecification.SearchField.FOLDER) {
            query.append("folder_id IN (SELECT id FROM folders WHERE name ")
                    .append(condition.attribute == SearchSpecification.Attribute.CONTAINS ? "LIKE ?)" : "= ?)");
        } else {
            query.append(column(condition.field))
                    .append(condition.attribute == SearchSpecification.Attribute.CONTAINS ? " LIKE ?" : " = ?");
        }
        selectionArgs.add(condition.attribute == SearchSpecification.Attribute.CONTAINS
                ? "%" + condition.value + "%" : condition.value);
    }

    private static String column(SearchSpecification.SearchField field) {
        switch (field) {
            case SUBJECT:
                return "subject";
            case PREVIEW:
                return "preview";
            case CC:
                return "cc_list";
            case SENDER:
                return "sender_list";
            default:
                return "to_list";
        }
    }
}
