package com.mob.adpush.impl;

/**
 * The ad engine behind AdPushManager.
 */
public interface AdController {
}
