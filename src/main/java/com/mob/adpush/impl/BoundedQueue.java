/*
 * Holds ads in memory, first in first out, up to a fixed capacity, with every AdQueue call passed
 * straight to a LinkedBlockingQueue.
 */
package com.mob.adpush.impl;

import com.mob.adpush.model.AdModel;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An in-memory queue of at most capacity ads; offer refuses an ad once it is full.
 */
public class BoundedQueue implements AdQueue<AdModel> {
    private final LinkedBlockingQueue<AdModel> queue;

    /**
     * The capacity must be positive; LinkedBlockingQueue rejects zero or less with
     * IllegalArgumentException.
     */
    public BoundedQueue(int capacity) {
        queue = new LinkedBlockingQueue<AdModel>(capacity);
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean contains(Object obj) {
        return queue.contains(obj);
    }

    @Override
    public boolean containsId(String id) {
        // Ids are compared ignoring case, so "Ad1" matches "ad1"; the whole queue is walked on a
        // miss.
        for (AdModel model : queue) {
            if (model.id.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public Iterator<AdModel> iterator() {
        return queue.iterator();
    }

    @Override
    public boolean offer(AdModel item) {
        // Returns false instead of blocking when full, e.g. a queue of capacity 3 already holding
        // 3 ads.
        return queue.offer(item);
    }

    @Override
    public AdModel peek() {
        return queue.peek();
    }

    @Override
    public AdModel poll() {
        return queue.poll();
    }

    /**
     * Nothing is held but the queued ads, which stay.
     */
    @Override
    public void release() {
    }

    @Override
    public AdModel remove() {
        // Unlike poll, which returns null, this throws NoSuchElementException on an empty queue.
        return queue.remove();
    }

    @Override
    public boolean remove(Object obj) {
        return queue.remove(obj);
    }

    @Override
    public int size() {
        return queue.size();
    }
}
