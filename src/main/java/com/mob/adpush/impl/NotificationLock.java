package com.mob.adpush.impl;

/**
 * Its class object is the lock of a pass over the notification queue.
 */
final class NotificationLock {
    /**
     * Never instantiated; only NotificationLock.class is locked.
     */
    private NotificationLock() {
    }
}
