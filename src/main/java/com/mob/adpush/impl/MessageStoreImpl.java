package com.mob.adpush.impl;

import com.mob.adpush.handler.MessageHandler;
import com.mob.adpush.model.AdModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands arriving ads to the handlers and keeps the ads that wait: in-app ads in a cache that
 * survives a restart, system notifications in memory.
 */
public class MessageStoreImpl implements MessageStore {
    private static volatile MessageStoreImpl instance;

    private final List<MessageHandler<AdModel>> handlers = new CopyOnWriteArrayList<MessageHandler<AdModel>>();

    final AdCacheQueue innerAdQueue = new AdCacheQueue("adpush_inner_ads");

    /**
     * Null until AppAdManager.initNotificationQueue or DealMessageTask creates it.
     */
    AdQueue<AdModel> systemNotiQueue;

    public static MessageStoreImpl getInstance() {
        // Double-checked locking; the field is volatile so other threads see the store fully
        // built.
        if (instance == null) {
            synchronized (MessageStoreImpl.class) {
                if (instance == null) {
                    instance = new MessageStoreImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void addCallback(MessageHandler<AdModel> handler) {
        handlers.add(handler);
    }

    public void onMessage(AdModel message) {
        // Every accepting handler gets the ad, in the order added; a handler added during a
        // dispatch is not reached by it.
        for (MessageHandler<AdModel> handler : handlers) {
            if (handler.accept(message)) {
                handler.handle(message);
            }
        }
    }

    public void release() {
        innerAdQueue.release();
        // Still null when no notification queue has been created.
        if (systemNotiQueue != null) {
            systemNotiQueue.release();
        }
    }
}
