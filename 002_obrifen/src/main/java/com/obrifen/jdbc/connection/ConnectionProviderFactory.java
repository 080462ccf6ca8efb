package com.obrifen.jdbc.connection;

import com.obrifen.jdbc.balancer.WeightBalancer;
import com.obrifen.jdbc.balancer.WeightBalancerFactory;
import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.util.ReflectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ConnectionProvider工厂
 */
class ConnectionProviderFactory {

    private ConnectionProviderFactory() { }

    protected static ConnectionProvider createMasterProvider(String name) throws ConnectionProviderException {
        if (name == null || name.trim().length() == 0) {
            throw new ConnectionProviderException("Can not create the ConnectionProvider, because the datasource name is empty!");
        }
        DatabaseConfiguration configuration = ConfigurationManager.getManager().getCompositeConfiguration(name).getMasterConfiguration();
        if (configuration == null) {
            throw new ConnectionProviderException("Can not create the ConnectionProvider, because the configuration named <" + name + "> not found!");
        }
        String providerClass = configuration.getConnectionProvider();
        if (providerClass == null || providerClass.trim().length() == 0) {
            throw new ConnectionProviderException("Can not find the <connection-provider> class in the datasource configuration named <" + name + ">!");
        }

        ConnectionProvider connProvider = null;
        try {
            connProvider = (ConnectionProvider)ReflectUtils.newInstance(providerClass);
            connProvider.init(configuration);
            return connProvider;
        } catch (Exception e) {
            throw new ConnectionProviderException("Failed to initial the instance of ConnectionProvider<" + providerClass + ">", e);
        }
    }

    protected static WeightBalancer<ConnectionProvider> createSlavesProvider(String name) throws ConnectionProviderException {
        if (name == null || name.trim().length() == 0) {
            throw new ConnectionProviderException("Can not create the ConnectionProvider, because the datasource name is empty!");
        }

        List<DatabaseConfiguration> slavesConfig = ConfigurationManager.getManager().getCompositeConfiguration(name).getSlaveConfigurations();
        if (slavesConfig == null || slavesConfig.isEmpty()) {
            throw new ConnectionProviderException("Can not create the Slaves ConnectionProvider, because the slaves configuration of datasource<" + name + "> not found!");
        }

        Map<ConnectionProvider, Integer> weightProviders = new HashMap<ConnectionProvider, Integer>(slavesConfig.size());
        for (DatabaseConfiguration cfg : slavesConfig) {
            String providerClass = cfg.getConnectionProvider();
            if (providerClass == null || providerClass.trim().length() == 0) {
                throw new ConnectionProviderException("Can not find the <connection-provider> class configuration of datasource<" + name + ">!");
            }
            ConnectionProvider connProvider = null;
            try {
                connProvider = (ConnectionProvider)ReflectUtils.newInstance(providerClass);
                connProvider.init(cfg);
                weightProviders.put(connProvider, cfg.getWeight());
            } catch (Exception e) {
                throw new ConnectionProviderException("Failed to initial the instance of ConnectionProvider<" + providerClass + ">", e);
            }
        }
        return WeightBalancerFactory.buildBalancer(weightProviders);
    }

}
