/*
 * Finds one XADataSourceProvider through ServiceLoader when the class is first initialized and
 * routes each static call to it. Lookups of XA connections and data sources, and access to the
 * provider itself, throw DBException when no provider was found. The two shutdown calls then do
 * nothing instead. The chosen provider is fixed for the life of the class loader.
 */
package com.obrifen.jdbc.transaction.xa;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.sql.DataSource;

/**
 * XADataSource工厂。
 *
 */
public final class XADataSourceFactory {

    /**
     * Must stay above PROVIDER and the static block: static initializers run in textual order, and
     * findProvider logs through this field.
     */
    private static final Logger logger = LoggerFactory.getLogger(XADataSourceFactory.class);

    private static XADataSourceProvider PROVIDER = null;

    static {
        PROVIDER = findProvider();
    }

    /**
     * Same selection as UserTransactionFactory. The first candidate whose isAvailable is true
     * wins, and a Throwable from one candidate is logged at debug level without stopping the loop.
     * Null is returned when nothing qualifies.
     */
    private static XADataSourceProvider findProvider() {
        XADataSourceProvider provider = null;
        // Use the ServiceLoader api to load the first available XADataSourceProvider
        ServiceLoader<XADataSourceProvider> providers = ServiceLoader.load(XADataSourceProvider.class,
                XADataSourceProvider.class.getClassLoader());
        for (Iterator<XADataSourceProvider> it = providers.iterator(); it.hasNext();) {
            try {
                XADataSourceProvider p = it.next();
                if (p.isAvailable()) {
                    provider = p;
                    if (logger.isDebugEnabled()) {
                        logger.debug(">>> Init XADataSourceProvider<" + p.getClass().getName() + ">...");
                    }
                    break;
                }
            } catch (Throwable e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("There is no avaiable XADataSourceProvider in system!");
                }
            }
        }
        return provider;
    }

    private XADataSourceFactory() {

    }

    /**
     * 得到DataSourceConfiguration配置对应的XA Connection实例。
     *
     * @param cfg
     *            数据源配置
     * @return XA Connection实例
     * @throws SQLException
     */
    public static Connection getXAConnection(DatabaseConfiguration cfg) throws SQLException {
        // Fails fast with an unchecked DBException rather than returning null; a SQLException from
        // the provider is passed on to the caller.
        if (null == PROVIDER) {
            throw new DBException(
                    "There is no avaiable XADataSourceProviders in system. If you need, please add [Atomikos] or [JOTM] to support it.");
        }
        return PROVIDER.getXAConnection(cfg);
    }

    /**
     * 得到数据源对应的XADataSource实例。
     *
     * @param cfg
     *            数据源配置
     * @return XADataSource实例
     * @throws SQLException
     */
    public static DataSource getXADataSource(DatabaseConfiguration cfg) throws SQLException {
        if (null == PROVIDER) {
            throw new DBException(
                    "There is no avaiable XADataSourceProviders in system. If you need, please add [Atomikos] or [JOTM] to support it.");
        }
        return PROVIDER.getXADataSource(cfg);
    }

    /**
     * 根据指定的数据源配置实例，关闭并移除内部已初始化的XADataSource。
     *
     * @param cfg
     *            数据源配置
     */
    public static void shutdownXADataSource(DatabaseConfiguration cfg) {
        // Silently skipped without a provider, so cleanup code can call it whether or not XA
        // support is present.
        if (null != PROVIDER) {
            PROVIDER.shutdownXADataSource(cfg);
        }
    }

    /**
     * 关闭并移除内部已初始化的所有XADataSource。
     */
    public static void shutdownAllXADataSources() {
        if (null != PROVIDER) {
            PROVIDER.shutdownAllXADataSources();
        }
    }

    /**
     * 获取XADataSourceProvider实例。
     */
    public static XADataSourceProvider getProvider() {
        // Unlike the shutdown methods, this never yields null: callers either get the chosen
        // provider or a DBException.
        if (null == PROVIDER) {
            throw new DBException(
                    "There is no avaiable XADataSourceProviders in system. If you need, please add [Atomikos] or [JOTM] to support it.");
        }
        return PROVIDER;
    }
}
