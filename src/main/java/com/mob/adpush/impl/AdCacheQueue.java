/*
 * Keeps a thread-safe queue of ad models that is restored from, and written back to, shared
 * preferences opened under the key given to the constructor. The constructor queues a load task on
 * a single-thread executor. Every public method except iterator, containsId and release first
 * blocks in awaitReady until that load has finished. All access to the in-memory queue goes
 * through lock. Each successful change queues cacheSaver, which writes a filtered copy holding
 * only valid models under "ad-cache".
 */
package com.mob.adpush.impl;

import com.mob.MobSDK;
import com.mob.adpush.function.AdTransform;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.util.task.AdTask;
import com.mob.tools.utils.SharePrefrenceHelper;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdCacheQueue implements AdQueue {
    /**
     * Loaded models are appended to this queue and it is never reassigned, so every method and
     * task works on the same instance.
     */
    private Queue<AdModel> cache = new LinkedBlockingQueue<>();
    /**
     * Save task. It must not run before the load task has set prefHelper, and it never does,
     * because the executor runs tasks one at a time in submission order and the load is submitted
     * first, in the constructor.
     */
    private final AdTask cacheSaver = new AdTask() {

        @Override
        public void runTask() {
            Queue<AdModel> newCache;
            // The snapshot is taken under lock so it sees a consistent queue; the preference write
            // then happens outside the lock so callers are not held up by storage I/O.
            synchronized (lock) {
                newCache = (Queue) filter.apply(cache);
            }
            prefHelper.put("ad-cache", newCache);
        }
    };
    private String cacheKey;
    /**
     * At most one worker thread with an unbounded FIFO queue, so the load and every save run one
     * after another in submission order. With zero core threads the worker exits after 3 seconds
     * idle and is recreated for the next task.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 1, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Returns a new LinkedBlockingQueue holding only the models that pass isValidModel; the queue
     * passed in is not changed.
     */
    private AdTransform<Queue<AdModel>> filter = new CacheFilterFunction();
    /**
     * Set to true by the load task whether or not loading succeeded, which releases every thread
     * waiting in awaitReady.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);
    private Object lock = new Object();
    /**
     * Created and opened on the executor thread during loading; null until then.
     */
    private SharePrefrenceHelper prefHelper;

    @Override
    public boolean remove(Object object) {
        awaitReady();
        synchronized (this.lock) {
            // Only a removal that actually changed the queue schedules a save.
            boolean result = this.cache.remove(object);
            if (result) {
                notifyChanged();
            }
            return result;
        }
    }

    public AdCacheQueue(String key) {
        this.cacheKey = key;
        // Returns at once; loading runs on the executor, and most methods called meanwhile wait
        // for it to end.
        loadCache();
    }

    @Override
    public boolean contains(Object object) {
        awaitReady();
        synchronized (this.lock) {
            return this.cache.contains(object);
        }
    }

    @Override
    public boolean isEmpty() {
        awaitReady();
        synchronized (this.lock) {
            return this.cache.isEmpty();
        }
    }

    @Override
    public Iterator<AdModel> iterator() {
        synchronized (this.lock) {
            try {
                // Does not wait in awaitReady, so before loading ends it walks whatever the queue
                // holds at that moment.
                return this.cache.iterator();
            } catch (Throwable t) {
                AdErrorLogger.getInstance().e(t);
                return null;
            }
        }
    }

    @Override
    public boolean offer(Object object) {
        return offer((AdModel) object);
    }

    public boolean offer(AdModel model) {
        awaitReady();
        synchronized (this.lock) {
            boolean result = false;
            try {
                // Duplicates are found by id, ignoring case, not by equals. Offering a model with
                // id "AB" while "ab" is queued returns false and saves nothing. containsId takes
                // lock again while it is held, which works because Java monitors are reentrant.
                if (containsId(model.id)) {
                    return false;
                }
                result = this.cache.offer(model);
                if (result) {
                    notifyChanged();
                }
                return result;
            } catch (Throwable t) {
                AdErrorLogger.getInstance().e(t);
                return result;
            }
        }
    }

    @Override
    public boolean containsId(String adId) {
        synchronized (this.lock) {
            try {
                Iterator<AdModel> it = this.cache.iterator();
                while (it.hasNext()) {
                    // An exception here, such as from a queued model with a null id, is logged and
                    // reported as not found.
                    if (it.next().id.equalsIgnoreCase(adId)) {
                        return true;
                    }
                }
                return false;
            } catch (Throwable t) {
                AdErrorLogger.getInstance().e(t);
                return false;
            }
        }
    }

    @Override
    public Object peek() {
        awaitReady();
        synchronized (this.lock) {
            return this.cache.peek();
        }
    }

    @Override
    public Object poll() {
        awaitReady();
        synchronized (this.lock) {
            // On an empty queue poll returns null and no save is scheduled.
            AdModel model = this.cache.poll();
            if (model != null) {
                notifyChanged();
            }
            return model;
        }
    }

    @Override
    public Object remove() {
        awaitReady();
        synchronized (this.lock) {
            // LinkedBlockingQueue.remove() throws NoSuchElementException on an empty queue, so
            // unlike poll this passes the empty case to the caller.
            AdModel model = this.cache.remove();
            if (model != null) {
                notifyChanged();
            }
            return model;
        }
    }

    @Override
    public void clear() {
        awaitReady();
        synchronized (this.lock) {
            this.cache.clear();
        }
        // The save is queued after the lock is released, and even when the queue was already
        // empty.
        notifyChanged();
    }

    @Override
    public void release() {
    }

    @Override
    public int size() {
        awaitReady();
        synchronized (this.lock) {
            return this.cache.size();
        }
    }

    private void notifyChanged() {
        if (this.cacheSaver != null) {
            try {
                // Each change queues its own save. Every save snapshots the queue when it runs, so
                // the last one to run reflects all earlier changes. A failure to queue is only
                // logged.
                this.executor.execute(this.cacheSaver);
            } catch (Throwable t) {
                AdErrorLogger.getInstance().e(t);
            }
        }
    }

    private boolean isValidModel(AdModel model) {
        // A model is kept only if AdUtils finds it non-empty, isEnabled and isInTime return true,
        // and isExpired returns false; evaluation stops at the first failing check.
        return AdUtils.isNotEmpty(model) && model.isEnabled() && model.isInTime() && !model.isExpired();
    }

    // Blocks until the persisted cache has been loaded
    private void awaitReady() {
        // The loop guards against spurious wakeups and interrupts; loaded is checked again after
        // each wait, and under the lock before it, so a load that ends in between is not missed.
        while (!this.loaded.get()) {
            synchronized (this.lock) {
                try {
                    if (!this.loaded.get()) {
                        this.lock.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes back to waiting.
                    AdErrorLogger.getInstance().e(e);
                }
            }
        }
    }

    private class CacheFilterFunction implements AdTransform<Queue<AdModel>> {
        private CacheFilterFunction() {
        }

        @Override
        public Object apply(Object obj) {
            // Iterates the given queue without locking it; callers hold lock while passing cache.
            Queue<AdModel> models = (Queue<AdModel>) obj;
            LinkedBlockingQueue<AdModel> validModels = new LinkedBlockingQueue<>();
            for (AdModel model : models) {
                if (isValidModel(model)) {
                    validModels.offer(model);
                }
            }
            return validModels;
        }
    }

    private void loadCache() {
        if (!this.loaded.get()) {
            AdTask initTask = new AdTask() {

                @Override
                public void runTask() {
                    // Runs on the executor thread. It opens the store named by cacheKey and reads
                    // the saved queue. Valid models are appended while lock is held, so a waiting
                    // caller cannot see a half-filled queue.
                    if (!loaded.get()) {
                        synchronized (lock) {
                            try {
                                prefHelper = new SharePrefrenceHelper(MobSDK.getContext());
                                prefHelper.open(cacheKey);
                                LinkedBlockingQueue<AdModel> result = (LinkedBlockingQueue) prefHelper.get("ad-cache");
                                if (!AdUtils.isEmpty(result)) {
                                    try {
                                        // Models that became invalid since the last save, for
                                        // example by expiring, are dropped here before they reach
                                        // the queue.
                                        cache.addAll((Queue) filter.apply(result));
                                    } catch (Throwable t) {
                                        AdErrorLogger.getInstance().e(t);
                                    }
                                }
                            } catch (Throwable t) {
                                AdErrorLogger.getInstance().e(t);
                            } finally {
                                // This runs in finally, so a failed read still marks loading as
                                // done. The nested synchronized re-enters the lock already held,
                                // which notifyAll requires.
                                loaded.set(true);
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    }
                }
            };
            try {
                // If submission fails, loaded stays false and every method that calls awaitReady
                // keeps waiting.
                this.executor.execute(initTask);
            } catch (Throwable t) {
                AdErrorLogger.getInstance().e(t);
            }
        }
    }
}
