package com.mob.adpush.handler;

/**
 * Takes the messages it accepts.
 */
public interface MessageHandler<T> {
    /**
     * MessageStoreImpl calls handle only after accept returns true, and offers each message to
     * every handler.
     */
    boolean accept(T message);

    void handle(T message);
}
