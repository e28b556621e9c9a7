// Stand-in for the DynamicGrid library's list helper (org.askerov.dynamicgrid), kept under the
// renamed copy's class name that the app calls.
package org.askerov.dynamicgrid;

import java.util.List;

public class d {

    /** Moves the item at {@code from} to {@code to}, shifting the items between. */
    @SuppressWarnings("unchecked")
    public static void a(List list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
