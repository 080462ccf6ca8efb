/*
 * Builds and initializes the ConnectionProvider instances for a named datasource: one for the
 * master configuration, and a weighted balancer over one provider per slave configuration. Both
 * paths look the configuration up through ConfigurationManager, resolve a provider with
 * findConnectionProvider, and call init before returning it. Failures are wrapped in
 * ConnectionProviderException. An explicit class name in the configuration takes priority;
 * otherwise the auto-starter picked once, when this class is loaded, supplies the provider.
 */
package com.obrifen.jdbc.connection;

import com.obrifen.jdbc.balancer.WeightBalancer;
import com.obrifen.jdbc.balancer.WeightBalancerFactory;
import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.ReflectUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * <p>Creates the Master {@link ConnectionProvider} and the {@link WeightBalancer} strategy of {@code Slaves ConnectionProvider}.</p>
 * 
 */
class ConnectionProviderFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionProviderFactory.class);
	
	/**
	 * Set by the static initializer to the first discovered starter that reports itself available.
	 * It stays null when none is available, and then only providers named explicitly in a
	 * configuration can be created.
	 */
	private static ConnectionProviderAutoStarter autoProvider;
	static{
		/*
		 * 自动查找 ConnectionProvider 
		 */
		ServiceLoader<ConnectionProviderAutoStarter> starters = 
				ServiceLoader.load(ConnectionProviderAutoStarter.class,ConnectionProviderAutoStarter.class.getClassLoader());
		
		// Starters are visited in ServiceLoader discovery order and the break stops at the first
		// available one, so when several are available only that first one is ever used.
		for(ConnectionProviderAutoStarter starter : starters){
			if(!starter.available()){
				continue;
			}
			autoProvider = starter;
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("ConnectionProviderAutoStarter find a connection-pool avaiable <"+ 
						autoProvider.getClass().getName() + ">");
			}
			break;
		}
	}
	
	private ConnectionProviderFactory(){}
	
	/**
	 * 根据{@code name}查找Master的{@link DatabaseConfiguration}，创建并初始化{@link ConnectionProvider}的实例。
	 * 
	 * @param name
	 * @return
	 */
	protected static ConnectionProvider createMasterProvider(String name){
		if(JdbcUtils.isEmpty(name)){
			throw new ConnectionProviderException("Can not create the ConnectionProvider, the datasource name is required!");
		}
		
		DatabaseConfiguration cfg = ConfigurationManager.getManager().getCompositeConfiguration(name).getMasterConfiguration();
		if(cfg == null){
			throw new ConnectionProviderException("Can not create the ConnectionProvider, because the configuration named <"+name+"> not found!");
		}
		String providerClass = cfg.getConnectionProvider();
		ConnectionProvider connProvider = findConnectionProvider(providerClass);
		
		// Any exception from init, runtime ones included, is rewrapped with the provider class
		// name so the caller can see which implementation failed.
		try{
			connProvider.init(cfg);
		}catch (Exception e) {
			throw new ConnectionProviderException("Failed to initial the instance of ConnectionProvider<"+connProvider.getClass().getName()+">", e);
		}
		return connProvider;
	}
	
	
	/**
	 * 根据{@code name}查找对应的Slaves{@link DatabaseConfiguration},查找基于{@link CompositeConfiguration}，然后返回{@link ConnectionProvider}的{@link WeightBalancer}。
	 * <p>
	 * Notes: 采用{@link WeightBalancer}负载均衡策略。
	 * </p>
	 * @param name
	 * @return
	 */
	protected static WeightBalancer<ConnectionProvider> createSlavesProvider(String name){
		if(JdbcUtils.isEmpty(name)){
			throw new ConnectionProviderException("Can not create the ConnectionProvider, the datasource name is required!");
		}
		
		List<DatabaseConfiguration> slavesConfig = ConfigurationManager.getManager().getCompositeConfiguration(name).getSlaveConfigurations();
		if(slavesConfig != null && !slavesConfig.isEmpty()){
			// Maps each provider to its configured weight. It is passed to
			// WeightBalancerFactory.buildBalancer only after every slave has initialized.
			Map<ConnectionProvider, Integer> weightProviders = new HashMap<ConnectionProvider,Integer>(slavesConfig.size());
			for(DatabaseConfiguration cfg : slavesConfig){
				String providerClass = cfg.getConnectionProvider();
				ConnectionProvider connProvider = findConnectionProvider(providerClass);
				try{
					connProvider.init(cfg);
					weightProviders.put(connProvider, cfg.getWeight());
				}catch (Exception e) {
					// On the first failing slave, the providers already initialized in this loop
					// are destroyed before throwing. For example, with three slaves and the second
					// failing, only the first is destroyed.
					for(ConnectionProvider initialized : weightProviders.keySet()){
						initialized.destroy();
					}
					throw new ConnectionProviderException("Failed to initial the instance of ConnectionProvider<"+connProvider.getClass().getName()+">", e);
				}
			}
			
			return WeightBalancerFactory.buildBalancer(weightProviders);
		}
		
		// Reached when the slave list is null or empty; a datasource without slaves is an error
		// here rather than an empty balancer.
		throw new ConnectionProviderException("Can not create the Slaves ConnectionProvider, because the slaves configuration of datasource<"+name+"> not found!");
	}
	
	
	
	private static ConnectionProvider findConnectionProvider(String provider) {
		ConnectionProvider connProvider = null;
		/*
		 * find by user-defined
		 */
		if(!JdbcUtils.isEmpty(provider)){
			try{
				// A configured class name wins, and if it cannot be instantiated the error is
				// thrown at once without trying the auto-starter.
				connProvider = (ConnectionProvider) ReflectUtils.newInstance(provider);
			}catch(Exception e){
				throw new ConnectionProviderException("Failed to create the ConnectionProvider<"+provider+">", e);
			}
		}
		/*
		 * find by auto-scan
		 */
		if(connProvider == null && autoProvider != null){
			connProvider = autoProvider.getProvider();
			if(LOGGER.isInfoEnabled() && connProvider != null){
				LOGGER.info("User-defined connection-provider not found, use the autostarter-checked provider<"+connProvider.getClass().getName()+"> instead.");
			}
		}
		
		// Reached when neither source yields a provider, e.g. no class configured and no available
		// auto-starter.
		if(connProvider == null){
			throw new ConnectionProviderException("Can not find any avaiable ConnectionProvider in current environment!");
		}
		return connProvider;
	}
	
}
