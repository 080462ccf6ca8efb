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
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class<?> clazz = cl != null ? Class.forName(className.trim(), true, cl) : Class.forName(className.trim());
        return clazz.getDeclaredConstructor().newInstance();
    }

}
