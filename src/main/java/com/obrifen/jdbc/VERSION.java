/*
 * Holds the library version as three int constants and joins them with dots, so getVersionNumber
 * currently returns "3.2.0"; the private constructor blocks instantiation.
 */
package com.obrifen.jdbc;

/**
 * 版本信息
 *
 *
 */
public class VERSION {

    /**
     * 主要版本号
     */
    public static final int MAJOR_VERSION = 3;

    /**
     * 次要版本号，重构，兼容变化
     */
    public static final int MINOR_VERSION = 2;

    /**
     * 阶梯版本号，BUG修复，版本升级
     */
    public static final int REVISION_VERSION = 0;

    /**
     * 返回持久层版本号
     *
     *
     * @return
     */
    public static String getVersionNumber(){
        return MAJOR_VERSION +"."+ MINOR_VERSION +"."+ REVISION_VERSION;
    }

    private VERSION() {
    }
}
