package com.melletix.k9.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;

import java.util.ArrayList;
import java.util.List;

/**
 * A named mail search: the accounts it covers, the folders it is limited to and its conditions.
 */
public class LocalSearch implements Parcelable {

    private final String name;
    private final List<String> accountUuids = new ArrayList<String>();
    private final List<String> folderNames = new ArrayList<String>();
    private ConditionsTreeNode conditions;

    public LocalSearch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAccountUuid(String uuid) {
        if (!accountUuids.contains(uuid)) {
            accountUuids.add(uuid);
        }
    }

    public String[] getAccountUuids() {
        return accountUuids.toArray(new String[accountUuids.size()]);
    }

    /**
     * A search naming no account covers all of them.
     */
    public boolean searchAllAccounts() {
        return accountUuids.isEmpty();
    }

    /**
     * Limits the search to the folder, ANDed with the conditions so far.
     */
    public void addAllowedFolder(String folderName) {
        folderNames.add(folderName);
        and(new ConditionsTreeNode(new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, folderName)));
    }

    public List<String> getFolderNames() {
        return folderNames;
    }

    public void and(ConditionsTreeNode node) {
        conditions = conditions == null ? node : conditions.and(node);
    }

    public ConditionsTreeNode getConditions() {
        return conditions;
    }

    /**
     * A copy that can be narrowed without changing this search.
     */
    public LocalSearch clone() {
        LocalSearch copy = new LocalSearch(name);
        copy.accountUuids.addAll(accountUuids);
        copy.folderNames.addAll(folderNames);
        copy.conditions = conditions;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(accountUuids);
        dest.writeStringList(folderNames);
        dest.writeParcelable(conditions, flags);
    }

    public static final Creator<LocalSearch> CREATOR = new Creator<LocalSearch>() {
        @Override
        public LocalSearch createFromParcel(Parcel source) {
            LocalSearch search = new LocalSearch(source.readString());
            source.readStringList(search.accountUuids);
            source.readStringList(search.folderNames);
            search.conditions = source.readParcelable(ConditionsTreeNode.class.getClassLoader());
            return search;
        }

        @Override
        public LocalSearch[] newArray(int size) {
            return new LocalSearch[size];
        }
    };
}
