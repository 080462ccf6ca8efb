package com.obrifen.jdbc.jpa;

/**
 * 主键生成器类型
 */
public enum IdGeneratorType {

    /**
     * 不生成，由实体自行设置主键值
     */
    NONE,

    /**
     * 由数据库生成（如自增列），插入后读回并设置到实体
     */
    AUTO,

    /**
     * 插入前从{@link com.obrifen.jdbc.annotation.Id#sequence()}指定的序列中获取
     */
    SEQUENCE
}
