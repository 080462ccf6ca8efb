package com.obrifen.jdbc.dialect;

/**
 * MariaDB dialect.
 *
 */
public class MariaDBDialect extends MySQLDialect {

}
