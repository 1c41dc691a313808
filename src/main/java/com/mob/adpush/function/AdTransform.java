/*
 * Turns one object into another, both typed as Object.
 */
package com.mob.adpush.function;

public interface AdTransform<T> {
    Object apply(Object obj);
}
