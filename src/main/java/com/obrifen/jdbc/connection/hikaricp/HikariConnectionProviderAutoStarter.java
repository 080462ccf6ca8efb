/*
 * Reports HikariCP as usable when its data source class loads, catching the error raised if the
 * library is absent, and then supplies a fresh HikariConnectionProvider that still needs init.
 */
package com.obrifen.jdbc.connection.hikaricp;

import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderAutoStarter;
import com.zaxxer.hikari.HikariDataSource;

public class HikariConnectionProviderAutoStarter implements ConnectionProviderAutoStarter {
    @Override
    public boolean available() {
        try {
            HikariDataSource.class.getName();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public ConnectionProvider getProvider() {
        return new HikariConnectionProvider();
    }
}
