// Stand-in for the host SDK's reflection helper: calls a public method by name.
package com.mob.tools.utils;

import java.lang.reflect.InvocationTargetException;

public class ReflectHelper {

    public static Object invokeInstanceMethod(Object receiver, String name, Object[] args, Class<?>[] types)
            throws Throwable {
        try {
            return receiver.getClass().getMethod(name, types).invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
