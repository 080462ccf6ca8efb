/*
 * Creates an object from a class name through its no-argument constructor.
 */
package com.obrifen.jdbc.util;

/**
 * 反射工具
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * 按类名创建实例，优先使用当前线程的上下文类加载器
     */
    public static Object newInstance(String className) throws Exception {
        Class<?> clazz;
        try {
            // Tries the context class loader first and falls back to the loader of this class when
            // that one cannot find the name.
            clazz = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            clazz = Class.forName(className.trim());
        }
        return clazz.getDeclaredConstructor().newInstance();
    }

}
