package com.melletix.k9;

import android.app.Application;

/**
 * Base of the application class: keeps the application context for the mail code and the list's
 * default sort order when no single account is shown.
 */
public class K9 extends Application {

    public static Application app;

    private static final Account.SortType SORT_TYPE = Account.SortType.SORT_DATE;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Account.SortType getSortType() {
        return SORT_TYPE;
    }

    public static boolean isSortAscending(Account.SortType sortType) {
        return sortType.ascendingByDefault;
    }
}
