/*
 * Lists the class names on the current call stack by subclassing SecurityManager inline, whose
 * protected getClassContext exposes the classes of the executing methods.
 */
package com.obrifen.jdbc.util;

/**
 * 调用者相关工具类。
 * 
 * <p>用于获取调用堆栈的类名。
 * 
 */
public abstract class CallerUtils {

    private CallerUtils() {
    }

    /**
     * 获取当前调用堆栈中的所有类名。
     * 
     * @return 调用堆栈类名数组，无法获取时返回空数组
     */
    public static String[] getCallersClassName() {
        // 扩展SecurityManager以读取完整的调用类堆栈
        return new SecurityManager() {
            public String[] getCallersName() {
                // Index 0 is the anonymous subclass itself and index 1 is CallerUtils, so the real
                // callers start further down.
                Class<?>[] clazzs = getClassContext();
                // A null or empty context gives an empty array rather than null.
                if (clazzs == null || clazzs.length == 0) {
                    return new String[0];
                } else {
                    String[] names = new String[clazzs.length];
                    int i = 0;
                    for (Class<?> c : clazzs)
                        names[i++] = c.getName();
                    return names;
                }
            }
        }.getCallersName();
    }

}
