/*
 * Sorts bothies by ascending distance, using the distance values' own compareTo.
 */
package com.selrelio.bothy;

import java.util.Comparator;

public class BothyComparator implements Comparator<Bothy> {

    @Override
    public int compare(Bothy b1, Bothy b2) {

        return b1.getDistance().compareTo(b2.getDistance());
    }
}
