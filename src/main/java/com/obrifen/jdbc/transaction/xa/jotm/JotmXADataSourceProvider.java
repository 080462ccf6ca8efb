/*
 * Builds one enhydra StandardXADataSource per datasource id, configured from a
 * DatabaseConfiguration and bound to the JOTM transaction manager, and caches it in a static map
 * of FutureTasks so that concurrent first requests create it only once. getXADataSource returns
 * the cached bean itself, while getXAConnection asks that bean for a physical XAConnection and
 * hands out a proxied logical Connection whose close also closes the XAConnection. The shutdown
 * methods take beans out of the map and shut them down, so a later request for the same id builds
 * a fresh one.
 */
package com.obrifen.jdbc.transaction.xa.jotm;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.transaction.jta.jotm.JotmService;
import com.obrifen.jdbc.transaction.xa.XADataSourceProvider;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;
import javax.sql.XAConnection;

import org.enhydra.jdbc.standard.StandardXADataSource;

/**
 * Jotm XADataSource提供者
 * 
 */
public class JotmXADataSourceProvider implements XADataSourceProvider {
    private static final Logger logger = LoggerFactory
            .getLogger(JotmXADataSourceProvider.class);

    /**
     * Keyed by configuration id and shared by every instance of the provider; holding a FutureTask
     * instead of the bean lets threads that lose a creation race wait on the winner's result
     * instead of building a second pool.
     */
    private static final ConcurrentHashMap<String, FutureTask<StandardXADataSource>> XA_POOL = new ConcurrentHashMap<String, FutureTask<StandardXADataSource>>();

    /*
     * (non-Javadoc)
     * 
     * @see com.obrifen.jdbc.transaction.xa.XADataSourceProvider#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // Naming the class forces it to load; if the enhydra library is absent, the linkage error
        // is a Throwable, so it is caught and the provider reports itself unavailable.
        try {
            if (StandardXADataSource.class.getName().equals(
                    "org.enhydra.jdbc.standard.StandardXADataSource")) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obrifen.jdbc.transaction.xa.XADataSourceProvider#getXAConnection(com
     * .gdk.jdbc.config.DatabaseConfiguration)
     */
    @Override
    public Connection getXAConnection(DatabaseConfiguration cfg)
            throws SQLException {
        Connection conn = null;

        try {
            // The XAConnection is wrapped right away, so the caller needs only the logical
            // Connection to release both.
            conn = closingXAConnection(getXADataSourceBean(cfg).getXAConnection());
        } catch (SQLException e) {
            logger.error("Cannot get a Jotm XA Connection of datasource<"
                    + cfg.getId() + ">.", e);
            throw e;
        }
        return conn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obrifen.jdbc.transaction.xa.XADataSourceProvider#getXADataSource(com.obrifen
     * .jdbc.config.DatabaseConfiguration)
     */
    @Override
    public DataSource getXADataSource(DatabaseConfiguration cfg)
            throws SQLException {
        DataSource dataSource = null;
        try {
            dataSource = getXADataSourceBean(cfg);
        } catch (SQLException e) {
            logger.error("Cannot get Jotm XA DataSource of datasource<"
                    + cfg.getId() + ">.", e);
            throw e;
        }
        return dataSource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obrifen.jdbc.transaction.xa.XADataSourceProvider#shutdownXADataSource(
     * com.obrifen.jdbc.config.DatabaseConfiguration)
     */
    @Override
    public void shutdownXADataSource(DatabaseConfiguration cfg) {
            Assert.notNull(cfg, "The DatabaseConfiguration parameter is required!");

            String id = cfg.getId();

            if (XA_POOL.containsKey(id)) {
                try {
                    // remove hands back the cached task and get waits on it, so a data source
                    // still being created is shut down once it is built.
                    XA_POOL.remove(id).get().shutdown(true);

                    logger.info(">>> Shutdown Jotm XA DataSource<" + id
                            + "> successfully.");
                } catch (Exception e) {
                    logger.error("Failed to shutdown Jotm StandardXAPoolDataSource of datasource<"
                            + id + ">!", e);
                }
            }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obrifen.jdbc.transaction.xa.XADataSourceProvider#shutdownAllXADataSources
     * ()
     */
    @Override
    public void shutdownAllXADataSources() {
        StandardXADataSource xaPool = null;
        for (Map.Entry<String, FutureTask<StandardXADataSource>> entry : XA_POOL
                .entrySet()) {
            try {
                // get blocks until any in-flight creation finishes; a task that failed throws
                // here, which is logged, and the loop moves on to the next id.
                xaPool = entry.getValue().get();
                xaPool.shutdown(true);

                logger.info(">>> Shutdown Jotm XA DataSource<" + entry.getKey()
                        + "> successfully.");
            } catch (Exception e) {
                logger.error("Failed to close StandardXAPoolDataSource of datasource<"
                        + entry.getKey() + ">!", e);
            }
        }
        // Cleared after the loop, so ids whose shutdown failed are dropped as well and are rebuilt
        // on next use.
        XA_POOL.clear();
    }

    /**
     * 返回XAConnection的逻辑连接，关闭该连接时一并关闭其物理XAConnection
     */
    private static Connection closingXAConnection(final XAConnection xaConn) throws SQLException {
        // The logical connection is taken once up front; every call on the proxy, including equals
        // and hashCode, is forwarded to it by reflection.
        final Connection conn = xaConn.getConnection();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            Object result = method.invoke(conn, args);
                            // close runs on the logical connection first and only then on the
                            // physical XAConnection; the logical call's result is still returned.
                            if ("close".equals(method.getName())) {
                                xaConn.close();
                            }
                            return result;
                        } catch (InvocationTargetException e) {
                            // Unwrapping the reflective wrapper makes callers see the driver's own
                            // SQLException or runtime exception.
                            throw e.getTargetException();
                        }
                    }
                });
    }

    private StandardXADataSource getXADataSourceBean(
            final DatabaseConfiguration cfg) throws SQLException {
        final String id = cfg.getId();

        // Fast path: once a task is cached, no new Callable or FutureTask is built.
        FutureTask<StandardXADataSource> xaConnProviderTask = XA_POOL.get(id);
        if (xaConnProviderTask == null) {
            Callable<StandardXADataSource> callable = new Callable<StandardXADataSource>() {

                @Override
                public StandardXADataSource call() throws Exception {
                    StandardXADataSource xa = new StandardXADataSource();
                    xa.setDriverName(cfg.getDriverClass());
                    xa.setUrl(cfg.getDriverUrl());
                    xa.setUser(cfg.getUser());
                    xa.setPassword(cfg.getPassword());
                    xa.setMinCon(cfg.getMinConnectionSize());
                    xa.setMaxCon(cfg.getMaxConnectionSize());
                    // JDBC login timeout, in seconds.
                    xa.setLoginTimeout(5);
                    xa.setTransactionManager(JotmService.getService()
                            .getTransactionManager());

                    return xa;
                }
            };

            FutureTask<StandardXADataSource> newXATask = new FutureTask<StandardXADataSource>(
                    callable);
            // putIfAbsent makes exactly one thread's task the cached one; a thread that loses gets
            // the winner's task back and waits on it instead of running its own.
            xaConnProviderTask = XA_POOL.putIfAbsent(id, newXATask);
            if (xaConnProviderTask == null) {
                xaConnProviderTask = newXATask;
                // The winner builds the bean on its own thread; get below then returns at once.
                xaConnProviderTask.run();
            }
        }

        try {
            return xaConnProviderTask.get();
        } catch (Exception e) {
            // The two-argument remove drops only this failed task, not one another thread may have
            // cached since, so the next call for the id retries creation; the cause is wrapped in
            // an SQLException.
            XA_POOL.remove(id, xaConnProviderTask);
            throw new SQLException(e);
        }
    }
}
