package com.obrifen.jdbc.util;

public class CallerUtils {

    private CallerUtils() {
    }

    public static String[] getCallersClassName() {
        return new SecurityManager() {
            public String[] getCallersName() {
                // classes on the current execution stack, innermost first
                Class<?>[] clazzs = getClassContext();
                if (clazzs == null || clazzs.length == 0) {
                    return new String[0];
                }

                String[] names = new String[clazzs.length];
                int i = 0;
                for (Class<?> c : clazzs) {
                    names[i++] = c.getName();
                }
                return names;
            }
        }.getCallersName();
    }

}
