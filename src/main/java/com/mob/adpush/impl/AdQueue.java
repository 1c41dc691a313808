/*
 * Defines the queue operations the ad caches share, adding lookup by ad id and a release hook to
 * the usual Queue-style methods.
 */
package com.mob.adpush.impl;

import java.util.Iterator;

interface AdQueue<TYPE> {
    void clear();

    boolean contains(Object obj);
    boolean containsId(String str);
    boolean isEmpty();

    Iterator<TYPE> iterator();

    boolean offer(TYPE item);

    TYPE peek();

    TYPE poll();

    void release();

    TYPE remove();

    boolean remove(Object obj);

    int size();
}
