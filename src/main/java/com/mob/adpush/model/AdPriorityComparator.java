/*
 * Orders ad items by ascending priority value, so lower values come first; priority 2 sorts before
 * 7.
 */
package com.mob.adpush.model;

import com.mob.adpush.model.item.AdItem;

import java.util.Comparator;

final class AdPriorityComparator implements Comparator<AdItem> {
    AdPriorityComparator() {
    }

    @Override
    public int compare(AdItem x, AdItem y) {
        return x.priority - y.priority;
    }
}
