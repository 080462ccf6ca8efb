/*
 * Lazily builds one process-wide registry of data source configurations from XML files. The
 * constructor parses every resource found for each comma-separated location, then turns the
 * parser's accumulated static maps into CompositeDatabaseConfiguration entries. Plain sources get
 * an empty slave list, master-slave sources get their master plus numbered slaves, and sequencer
 * settings are attached to the master. Lookups resolve names through link mappings first, and all
 * instance methods are synchronized, so runtime registration and reads do not interleave.
 */
package com.obrifen.jdbc.config;

import com.obrifen.io.ResourceLoader;
import com.obrifen.jdbc.sequence.SeqInfo;
import com.obrifen.jdbc.sequence.SequenceGenerator;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.CaseInsensitiveMap;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 数据源配置管理器：首次使用时加载系统属性<code>gdkdb.datasource.cfg.file</code>（多个以逗号分隔）指定的配置文件，
 * 未指定时加载classpath中的<code>gdk-db.xml</code>，找不到配置文件时没有任何数据源
 */
public final class ConfigurationManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

	public static final String CFG_FILE_PROPERTY = "gdkdb.datasource.cfg.file";

	private static final String DEFAULT_CFG_FILE = "gdk-db.xml";

	/**
	 * volatile so the double-checked locking in getManager sees a fully constructed instance.
	 */
	private static volatile ConfigurationManager manager;

	private final Map<String, CompositeDatabaseConfiguration> configurations = new CaseInsensitiveMap<>();

	private final Map<String, String> linkMappings = new CaseInsensitiveMap<>();

	private ConfigurationManager() {
		// The system property overrides the default file; "a.xml, b.xml" is split on commas and
		// each part is trimmed.
		String locations = System.getProperty(CFG_FILE_PROPERTY, DEFAULT_CFG_FILE);
		for (String location : locations.split(",")) {
			// One location may match several resources, and each is parsed; if none match, the
			// registry stays empty.
			for (URL url : ResourceLoader.getResources(location.trim())) {
				LOGGER.info("Loading datasource configuration file<" + url + ">.");
				// Top-level files start with no inherited constants.
				new XmlConfigurationParser(url).parseConfigure(null);
			}
		}
		// Read only after every file is parsed, because the parser accumulates results from all
		// files in static maps.
		linkMappings.putAll(XmlConfigurationParser.getLinkMapping());
		for (Map.Entry<String, Properties> cfg : XmlConfigurationParser.getConfigurations().entrySet()) {
			configurations.put(cfg.getKey(), new CompositeDatabaseConfiguration(
					new DatabaseConfiguration(cfg.getKey(), cfg.getValue()), Collections.<DatabaseConfiguration> emptyList()));
		}
		for (Map.Entry<String, Properties[]> masters : XmlConfigurationParser.getMasterConfigurations().entrySet()) {
			String name = masters.getKey();
			List<DatabaseConfiguration> slaves = new ArrayList<>();
			Properties[] slaveProps = XmlConfigurationParser.getSlaveConfigurations().get(name);
			for (int i = 0; slaveProps != null && i < slaveProps.length; i++) {
				// Pool ids are derived from the name, for example "orders-master-0",
				// "orders-slave-0" and "orders-slave-1"; only master element 0 is used because the
				// parser accepts exactly one master.
				slaves.add(new DatabaseConfiguration(name + "-slave-" + i, slaveProps[i]));
			}
			configurations.put(name, new CompositeDatabaseConfiguration(
					new DatabaseConfiguration(name + "-master-0", masters.getValue()[0]), slaves));
		}
		for (Map.Entry<String, Properties> sequencer : XmlConfigurationParser.getSequencers().entrySet()) {
			// The sequencer's name goes through link resolution; if no configuration is found, its
			// sequences are skipped.
			CompositeDatabaseConfiguration cfg = getCompositeConfiguration(sequencer.getKey());
			if (cfg != null) {
				addSequences(cfg.getMasterConfiguration(), sequencer.getValue(),
						XmlConfigurationParser.getSequences().get(sequencer.getKey()));
			}
		}
	}

	/**
	 * 以&lt;sequencer&gt;及其&lt;sequence&gt;配置项创建（或补充）数据源的序列生成器
	 */
	private static void addSequences(DatabaseConfiguration cfg, Properties sequencer, Properties[] sequences) {
		// The generator is created once per master configuration; later calls only add SeqInfo
		// entries to it.
		if (cfg.getSequenceGenerator() == null) {
			cfg.setSequenceGenerator(new SequenceGenerator(sequencer.getProperty("table"),
					sequencer.getProperty("name-column"), sequencer.getProperty("value-column")));
		}
		for (int i = 0; sequences != null && i < sequences.length; i++) {
			Properties seq = sequences[i];
			SeqInfo.Builder builder = new SeqInfo.Builder(seq.getProperty("name"));
			// Each attribute is optional, and absent ones keep the builder's defaults; non-numeric
			// text throws NumberFormatException from Integer.parseInt.
			if (seq.getProperty("start-value") != null) {
				builder.startValue(Integer.parseInt(seq.getProperty("start-value").trim()));
			}
			if (seq.getProperty("stagger") != null) {
				builder.stagger(Integer.parseInt(seq.getProperty("stagger").trim()));
			}
			if (seq.getProperty("bank-capacity") != null) {
				builder.bankCapacity(Integer.parseInt(seq.getProperty("bank-capacity").trim()));
			}
			cfg.getSequenceGenerator().addSeqInfo(builder.build());
		}
	}

	public static ConfigurationManager getManager() {
		// Double-checked locking: the unsynchronized check avoids locking after creation, and the
		// second check stops two threads from both constructing.
		if (manager == null) {
			synchronized (ConfigurationManager.class) {
				if (manager == null) {
					manager = new ConfigurationManager();
				}
			}
		}
		return manager;
	}

	/**
	 * @param name 数据源名称或其link-mapping别名
	 * @return 找不到时返回null
	 */
	public synchronized CompositeDatabaseConfiguration getCompositeConfiguration(String name) {
		String realName = getRealDataSourceName(name);
		return realName == null ? null : configurations.get(realName);
	}

	public synchronized Map<String, CompositeDatabaseConfiguration> getCompositeConfigurations() {
		// Returns a fresh map so callers cannot change the registry, though the configuration
		// objects themselves are shared.
		Map<String, CompositeDatabaseConfiguration> copy = new CaseInsensitiveMap<>();
		copy.putAll(configurations);
		return copy;
	}

	/**
	 * 沿link-mapping找到实际声明的数据源名称
	 * @return 找不到时返回null
	 */
	public synchronized String getRealDataSourceName(String name) {
		String current = name;
		// Follows the links until there is no further entry or the name points to itself, limited
		// to size+1 steps so a cycle cannot loop forever. For a -> b and b -> c, the name a
		// resolves to c.
		for (int i = 0; current != null && i <= linkMappings.size(); i++) {
			String linkTo = linkMappings.get(current);
			if (linkTo == null || linkTo.equalsIgnoreCase(current)) {
				break;
			}
			current = linkTo;
		}
		// The scan is case-insensitive and returns the key as it was declared; a null name never
		// matches, so it yields null.
		for (String declared : configurations.keySet()) {
			if (declared.equalsIgnoreCase(current)) {
				return declared;
			}
		}
		return null;
	}

	public synchronized Map<String, String> getLinkMappings() {
		Map<String, String> copy = new CaseInsensitiveMap<>();
		copy.putAll(linkMappings);
		return copy;
	}

	/**
	 * @return 该名称映射到另一个数据源名称时返回true
	 */
	public synchronized boolean isLinkMappingDataSourceName(String name) {
		String linkTo = linkMappings.get(name);
		// A self-mapping, which every declared source has, does not count as a link.
		return linkTo != null && !linkTo.equalsIgnoreCase(name);
	}

	/**
	 * 注册（或替换同名的）数据源配置
	 */
	public synchronized void registerDataSourceConfiguration(DatabaseConfiguration cfg) {
		Assert.notNull(cfg, "The DatabaseConfiguration is required!");
		Assert.notEmpty(cfg.getName(), "The name of DatabaseConfiguration is required!");
		// Replaces any same-named entry, even a master-slave one, with a single source.
		configurations.put(cfg.getName(), new CompositeDatabaseConfiguration(cfg, Collections.<DatabaseConfiguration> emptyList()));
		// The self-link overrides any earlier alias of this name, so lookups reach the new
		// configuration.
		linkMappings.put(cfg.getName(), cfg.getName());
	}

}
