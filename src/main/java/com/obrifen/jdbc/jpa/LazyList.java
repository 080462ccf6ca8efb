/*
 * Keeps a handler, an entity class, SQL and arguments, and runs the query only when the inherited
 * lazy-list base calls createList, which maps the rows to the entity class through the handler.
 */
package com.obrifen.jdbc.jpa;

import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.util.AbstractLazyList;

import java.sql.SQLException;
import java.util.List;

/**
 * 首次访问时才执行查询的实体列表
 */
public class LazyList<E> extends AbstractLazyList<E> {

    private final JdbcHandler handler;

    private final Class<E> entityClass;

    private final String sql;

    private final Object[] args;

    public LazyList(JdbcHandler handler, Class<E> entityClass, String sql, Object[] args) {
        this.handler = handler;
        this.entityClass = entityClass;
        this.sql = sql;
        this.args = args;
    }

    @Override
    protected List<E> createList() {
        try {
            return handler.queryForList(entityClass, sql, args);
        } catch (SQLException e) {
            // A query failure is rethrown as JpaException naming the entity class and the SQL; the
            // bound arguments stay out of the message.
            throw new JpaException("Failed to query the entities of " + entityClass.getName() + " by sql: " + sql, e);
        }
    }

}
