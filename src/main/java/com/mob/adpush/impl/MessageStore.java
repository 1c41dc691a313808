package com.mob.adpush.impl;

import com.mob.adpush.handler.MessageHandler;
import com.mob.adpush.model.AdModel;

/**
 * Where arriving ads go: each to the handlers that accept it.
 */
public interface MessageStore {
    /**
     * A handler added later sees only ads dispatched after it is added.
     */
    void addCallback(MessageHandler<AdModel> handler);
}
