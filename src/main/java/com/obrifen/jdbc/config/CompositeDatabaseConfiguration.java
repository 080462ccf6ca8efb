/*
 * Pairs the master configuration of one data source with an unmodifiable list of slave
 * configurations. An empty slave list marks a plain single source, which isMasterSlaveAble
 * reports. toString renders the pair as JSON-like text built from each configuration's own
 * toString.
 */
package com.obrifen.jdbc.config;

import java.util.Collections;
import java.util.List;

/**
 * 一个数据源的全部配置：单数据源只有master；主从数据源有一个master和若干slave
 */
public class CompositeDatabaseConfiguration {

	private final DatabaseConfiguration masterConfiguration;

	private final List<DatabaseConfiguration> slaveConfigurations;

	CompositeDatabaseConfiguration(DatabaseConfiguration masterConfiguration, List<DatabaseConfiguration> slaveConfigurations) {
		this.masterConfiguration = masterConfiguration;
		// The wrapper blocks changes through the getter, but it is a view, so later edits to the
		// caller's list would still show.
		this.slaveConfigurations = Collections.unmodifiableList(slaveConfigurations);
	}

	public DatabaseConfiguration getMasterConfiguration() {
		return masterConfiguration;
	}

	public List<DatabaseConfiguration> getSlaveConfigurations() {
		return slaveConfigurations;
	}

	public boolean isMasterSlaveAble() {
		return !slaveConfigurations.isEmpty();
	}

	@Override
	public String toString() {
		// With master M and slaves S0 and S1, this builds {"master":M,"slaves":[S0,S1]}.
		StringBuilder json = new StringBuilder("{\"master\":").append(masterConfiguration).append(",\"slaves\":[");
		for (int i = 0; i < slaveConfigurations.size(); i++) {
			json.append(i > 0 ? "," : "").append(slaveConfigurations.get(i));
		}
		return json.append("]}").toString();
	}

}
