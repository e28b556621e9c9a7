/*
 * Sorts an int array ascending in place by bubble sort and returns the same array; for {3, 1, 2}
 * the first pass alone gives {1, 2, 3}.
 */
package com.segment.util;

public class IntSorter {

    static public int[] sortAscending(int[] positions) {
        for (int i = 1; i < positions.length; i++) {
            for (int j = 0; j < positions.length - i; j++) {
                if (positions[j] > positions[j + 1]) {
                    int swap = positions[j + 1];
                    positions[j + 1] = positions[j];
                    positions[j] = swap;
                }
            }
        }
        return positions;
    }

}
