package com.obrifen.jdbc;

/**
 * Version information.
 */
public class VERSION {

    public static final int MAJOR_VERSION = 3;
    public static final int MINOR_VERSION = 2;
    public static final int REVISION_VERSION = 0;

    public static String getVersionNumber() {

        return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION_VERSION;
    }

    private VERSION() {
    }
}
