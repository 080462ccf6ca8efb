/*
 * Reports Druid as usable when its pool class can be loaded, catching the error a missing library
 * raises, and supplies a new Druid-backed connection provider on request.
 */
package com.obrifen.jdbc.connection.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderAutoStarter;

public class DruidConnectionProviderAutoStarter implements ConnectionProviderAutoStarter {
    @Override
    public boolean available() {
        try {
            DruidDataSource.class.getName();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public ConnectionProvider getProvider() {
        return new DruidConnectionProvider();
    }
}
