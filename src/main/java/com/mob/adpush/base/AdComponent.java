package com.mob.adpush.base;

/**
 * A part of the SDK that puts ads on screen.
 */
public abstract class AdComponent {
}
