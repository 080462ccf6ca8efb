/*
 * Supplies Atomikos-backed data sources and connections per database configuration. It prefers an
 * XA-capable AtomikosDataSourceBean when an XA data source class is configured, and falls back to
 * an AtomikosNonXADataSourceBean otherwise or when that fails. Beans are created lazily and cached
 * per configuration id in two static maps of FutureTask, so each id is initialised once even under
 * concurrent callers, and every provider instance in the JVM shares them. A failed initialisation
 * is evicted so the next call retries, and the shutdown methods close and evict cached beans.
 */
package com.obrifen.jdbc.transaction.xa.atomikos;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.transaction.xa.XADataSourceProvider;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

/**
 * Atomikos XADataSourceProvider实现。
 *
 */
public class AtomikosXADataSourceProvider implements XADataSourceProvider {

    private static final Logger logger = LoggerFactory.getLogger(AtomikosXADataSourceProvider.class);

    /**
     * XA beans keyed by configuration id; holding the FutureTask rather than the bean lets
     * concurrent callers wait on a single initialisation.
     */
    private static final ConcurrentHashMap<String, FutureTask<AtomikosDataSourceBean>> XA_DS =
            new ConcurrentHashMap<>();
    /**
     * Same scheme for non-XA beans; one id can appear in both maps.
     */
    private static final ConcurrentHashMap<String, FutureTask<AtomikosNonXADataSourceBean>> NON_XA_DS =
            new ConcurrentHashMap<>();

    @Override
    public boolean isAvailable() {
        try {
            // Touching the class literal throws NoClassDefFoundError when Atomikos is absent,
            // which the catch turns into false.
            String clsName = AtomikosDataSourceBean.class.getName();
            return "com.atomikos.jdbc.AtomikosDataSourceBean".equals(clsName);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 得到数据源对应的XA Connection实例。
     * <p>
     * 如果指定的数据源配置了{@link DatabaseConfiguration#getXaDataSourceClassName()}，
     * 则尝试返回XADataSource的连接；否则，尝试返回非XA连接。
     * @throws SQLException
     */
    @Override
    public Connection getXAConnection(DatabaseConfiguration cfg) throws SQLException {
        Connection conn = null;
        // 优先获取XADataSource连接
        try {
            if (!JdbcUtils.isEmpty(cfg.getXaDataSourceClassName())) {
                // getXADataSource may itself fall back to the non-XA bean, so this connection is
                // not guaranteed to come from the XA bean.
                conn = getXADataSource(cfg).getConnection();
            }
        } catch (SQLException e) {
            // The failure is logged without its cause and falls through to the non-XA attempt
            // below.
            logger.error("Failed to get XA Connection from AtomikosDataSourceBean of datasource <" + cfg.getId()
                    + ">, and try get from AtomikosNonXADataSourceBean again...");
        }
        // 如果未获取到XADataSource连接，则获取非XA连接
        if (null == conn) {
            try {
                // Reached when no XA class is configured or the XA path gave no connection.
                conn = getNonXADataSourceBean(cfg).getConnection();
            } catch (SQLException e) {
                logger.error("Failed to get XA Connection from AtomikosNonXADataSourceBean of datasource <"
                        + cfg.getId() + ">", e);
            }
        }
        if (null == conn) {
            // Both attempts failed; their causes were only logged.
            throw new SQLException("Cannot get a XA Connection from datasource<" + cfg.getId()
                    + "> by AtomikosDataSourceBean or AtomikosNonXADataSourceBean!");
        }
        return conn;
    }

    /**
     * 得到数据源对应的XADataSource实例。
     * <p>
     * 如果指定的数据源配置了{@link DatabaseConfiguration#getXaDataSourceClassName()}，
     * 则尝试返回AtomikosDataSourceBean；否则，尝试返回AtomikosNonXADataSourceBean。
     * @throws SQLException
     */
    @Override
    public DataSource getXADataSource(DatabaseConfiguration cfg) throws SQLException {
        // Returns a pooled bean shared by every caller with the same id, not a fresh one.
        DataSource o = null;
        // 优先获取XADataSource
        if (!JdbcUtils.isEmpty(cfg.getXaDataSourceClassName())) {
            try {
                o = getXADataSourceBean(cfg);
            } catch (SQLException e) {
                // Logged without the cause; the non-XA bean is tried next.
                logger.error("Failed to get XADataSource(AtomikosDataSourceBean) of datasource <" + cfg.getId()
                        + ">, and try get from AtomikosNonXADataSourceBean again...");
            }
        }
        // 如果未获取到XADataSource，则获取非XA数据源
        if (null == o) {
            try {
                o = getNonXADataSourceBean(cfg);
            } catch (SQLException e) {
                logger.error(
                        "Failed to get XADataSource(AtomikosNonXADataSourceBean) of datasource <" + cfg.getId() + ">",
                        e);
            }
        }
        if (null == o) {
            throw new SQLException("Cannot get a XADataSource from datasource<" + cfg.getId()
                    + "> by AtomikosDataSourceBean or AtomikosNonXADataSourceBean!");
        }
        return o;
    }

    @Override
    public void shutdownXADataSource(DatabaseConfiguration cfg) {
        // A null configuration is rejected before any lookup.
        Assert.notNull(cfg, "The DatabaseConfiguration parameter is required!");
        String id = cfg.getId();
        // Each bean is closed from whichever map holds it; get() waits for an initialisation still
        // in progress, and an initialisation failure is logged like a close failure.
        if (XA_DS.containsKey(id)) {
            try {
                XA_DS.remove(id).get().close();
                logger.info(">>> Shutdown AtomikosXADataSource<" + id + "> successfully.");
            } catch (Exception e) {
                logger.error("Failed to close AtomikosDataSourceBean of datasource<" + id + ">!", e);
            }
        }
        if (NON_XA_DS.containsKey(id)) {
            try {
                NON_XA_DS.remove(id).get().close();
                logger.info(">>> Shutdown AtomikosNonXADataSource<" + id + "> successfully.");
            } catch (Exception e) {
                logger.error("Failed to close AtomikosNonXADataSourceBean of datasource<" + id + ">!", e);
            }
        }
    }

    @Override
    public void shutdownAllXADataSources() {
        // Every cached bean is closed in its own try, so one failure does not stop the rest; the
        // maps are cleared only afterwards.
        for (Map.Entry<String, FutureTask<AtomikosDataSourceBean>> entry : XA_DS.entrySet()) {
            try {
                entry.getValue().get().close();
                logger.info(">>> Shutdown AtomikosXADataSource<" + entry.getKey() + "> successfully.");
            } catch (Exception e) {
                logger.error("Failed to close AtomikosDataSourceBean of datasource<" + entry.getKey() + ">!", e);
            }
        }
        for (Map.Entry<String, FutureTask<AtomikosNonXADataSourceBean>> entry : NON_XA_DS.entrySet()) {
            try {
                entry.getValue().get().close();
                logger.info(">>> Shutdown AtomikosNonXADataSource<" + entry.getKey() + "> successfully.");
            } catch (Exception e) {
                logger.error("Failed to close AtomikosNonXADataSourceBean of datasource<" + entry.getKey() + ">!", e);
            }
        }
        XA_DS.clear();
        NON_XA_DS.clear();
    }

    /**
     * 得到DataSourceConfiguration配置对应的AtomikosDataSourceBean实例。
     * <p>
     * 首先从缓存Map中获取，获取到则立即返回；反之，则初始化AtomikosDataSourceBean并返回。
     *
     * @see DatabaseConfiguration
     * @see AtomikosDataSourceBean
     */
    private AtomikosDataSourceBean getXADataSourceBean(final DatabaseConfiguration cfg) throws SQLException {
        final String id = cfg.getId();
        FutureTask<AtomikosDataSourceBean> xaDataSourceTask = XA_DS.get(id);
        // A task is built only on a cache miss; under a race putIfAbsent picks one winner, which
        // runs the initialisation on its own thread while the others block in get().
        if (null == xaDataSourceTask) {
            Callable<AtomikosDataSourceBean> callable = new Callable<AtomikosDataSourceBean>() {

                @Override
                public AtomikosDataSourceBean call() throws Exception {
                    // 设置数据源信息
                    AtomikosDataSourceBean adsb = new AtomikosDataSourceBean();
                    adsb.setUniqueResourceName(id);
                    adsb.setXaDataSourceClassName(cfg.getXaDataSourceClassName());
                    // 设置xa属性
                    Properties p = new Properties();
                    // Properties rejects null values, so a null URL, user or password fails
                    // initialisation and surfaces as the SQLException below.
                    p.setProperty("URL", cfg.getDriverUrl());
                    p.setProperty("user", cfg.getUser());
                    p.setProperty("password", cfg.getPassword());
                    adsb.setXaProperties(p);
                    // 设置连接池属性
                    adsb.setPoolSize(cfg.getInitConnectionSize());
                    adsb.setMinPoolSize(cfg.getMinConnectionSize());
                    adsb.setMaxPoolSize(cfg.getMaxConnectionSize());
                    // 初始化
                    adsb.init();
                    logger.info(">>> Init AtomikosXADataSourceBean<" + id + "> successfully.");
                    return adsb;
                }
            };
            FutureTask<AtomikosDataSourceBean> newXATask = new FutureTask<>(callable);
            xaDataSourceTask = XA_DS.putIfAbsent(id, newXATask);
            if (xaDataSourceTask == null) {
                xaDataSourceTask = newXATask;
                xaDataSourceTask.run();
            }
        }
        try {
            // get() rethrows an initialisation failure wrapped in ExecutionException, or
            // InterruptedException if the waiting thread is interrupted; both become SQLException.
            return xaDataSourceTask.get();
        } catch (Exception e) {
            // Removes the entry only if it still maps to this failed task, so a later call
            // rebuilds instead of rethrowing the cached failure, and a newer task from another
            // thread is left alone.
            XA_DS.remove(id, xaDataSourceTask);
            throw new SQLException("Failed to get XADataSource of dataSource:<" + id + ">!", e);
        }
    }

    /**
     * 得到DataSourceConfiguration配置对应的AtomikosNonXADataSourceBean实例。
     * <p>
     * 首先从缓存Map中获取，获取到则立即返回；反之，则初始化AtomikosNonXADataSourceBean并返回。
     *
     * @see DatabaseConfiguration
     * @see AtomikosNonXADataSourceBean
     */
    private AtomikosNonXADataSourceBean getNonXADataSourceBean(final DatabaseConfiguration cfg) throws SQLException {
        final String id = cfg.getId();
        FutureTask<AtomikosNonXADataSourceBean> xaDataSourceTask = NON_XA_DS.get(id);
        if (null == xaDataSourceTask) {
            // 新建一个AtomikosNonXADataSourceBean任务
            Callable<AtomikosNonXADataSourceBean> callable = new Callable<AtomikosNonXADataSourceBean>() {

                @Override
                public AtomikosNonXADataSourceBean call() throws Exception {
                    // 设置数据源信息
                    AtomikosNonXADataSourceBean nonadsb = new AtomikosNonXADataSourceBean();
                    nonadsb.setUniqueResourceName(id);
                    // Configured from the plain JDBC driver class and URL rather than from an XA
                    // data source class.
                    nonadsb.setDriverClassName(cfg.getDriverClass());
                    nonadsb.setUrl(cfg.getDriverUrl());
                    // 设置用户信息
                    nonadsb.setUser(cfg.getUser());
                    nonadsb.setPassword(cfg.getPassword());
                    // 设置连接池属性
                    nonadsb.setPoolSize(cfg.getInitConnectionSize());
                    nonadsb.setMinPoolSize(cfg.getMinConnectionSize());
                    nonadsb.setMaxPoolSize(cfg.getMaxConnectionSize());
                    // 初始化
                    nonadsb.init();
                    logger.info(">>> Init AtomikosNonXADataSourceBean<" + id + "> successfully.");
                    return nonadsb;
                }
            };
            FutureTask<AtomikosNonXADataSourceBean> newXATask = new FutureTask<>(callable);
            xaDataSourceTask = NON_XA_DS.putIfAbsent(id, newXATask);
            // Same single-initialisation pattern as getXADataSourceBean.
            if (xaDataSourceTask == null) {
                xaDataSourceTask = newXATask;
                xaDataSourceTask.run();
            }
        }
        try {
            return xaDataSourceTask.get();
        } catch (Exception e) {
            // Failed tasks are evicted the same way, letting the next call rebuild the bean.
            NON_XA_DS.remove(id, xaDataSourceTask);
            throw new SQLException("Failed to get NonXADataSource of dataSource:<" + id + ">!", e);
        }
    }
}
