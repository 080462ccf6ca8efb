package com.obrifen.jdbc.dialect;

/**
 * Greenplum dialect.
 *
 */
public class GreenplumDialect extends PostgreSQLDialect {

}
