package com.mob.adpush.model;

import com.mob.adpush.model.item.AdItem;

import java.util.Comparator;

final class AdPriorityComparator implements Comparator {
    AdPriorityComparator() {
    }

    @Override
    public int compare(Object x, Object y) {
        // Ascending by priority, lower numbers first; subtraction can overflow when the priorities
        // are far apart.
        return ((AdItem) x).priority - ((AdItem) y).priority;
    }
}
