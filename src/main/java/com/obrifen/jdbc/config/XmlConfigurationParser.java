/*
 * Parses data source XML files with a schema-validating SAX parser and accumulates the results in
 * static maps shared by all parser instances and files. Each parser instance handles one URL, and
 * ParserHandler gathers constants, plain and master-slave data sources, sequencers and link
 * mappings as elements open and close. An include element recursively parses further files,
 * passing down the constants known so far. When a datasource element closes, its values get
 * placeholders and external resolvers applied, constants and driver defaults filled in, and
 * passwords decrypted before being stored, while a plain source identical to an earlier one
 * becomes a link mapping. ConfigurationManager then reads the maps through the static getters.
 */
package com.obrifen.jdbc.config;

import com.obrifen.io.ResourceLoader;
import com.obrifen.jdbc.PasswordDecrypter;
import com.obrifen.jdbc.util.CaseInsensitiveHashMap;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.ReflectUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/* package */class XmlConfigurationParser {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(XmlConfigurationParser.class);

	/**
	 * 本数组定义的元素不是包含配置项值，而是另一组配置项列表的父元素，故本类予以忽略
	 */
	private static final List<String> IGNORE_CONTENT_ELES = Arrays
			.asList("datasources", "constants", "constant", "datasource",
					"masters", "master", "slaves", "slave", "customize",
					"sequencer", "sequence", "include", "link-mapping");

	/**
	 * 本数组定义的配置项的值不做占位符等解析
	 */
	private static final List<String> IGNORE_UNRESOLVED_PROPERTIES = Arrays.asList("placeholder-location", "gdkdb.datasource.cfg.file",
			"xa.datasource.class", "gdkdb.is-masterslave", "gdkdb.masterslave.weight");

	/**
	 * Set in the static block, and replaced by the JDK internal factory when the default one
	 * cannot apply the schema.
	 */
	private static SAXParserFactory parserFactory;

	static {
		// Any failure in this block throws from class initialization, so the parser class cannot
		// be used at all.
		InputStream xmlSchema = null;
		Schema schema = null;
		try {
			// Set schema for parsing
			xmlSchema = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("META-INF/gdk-db-3.0.xsd");
			SchemaFactory sFactory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			schema = sFactory.newSchema(new Source[] { new StreamSource(
					xmlSchema) });
		} catch (SAXException e) {
			throw new ConfigurationException(
					"Error to load schema<META-INF/gdk-db-3.0.xsd> of datasource xml configuration!",
					e);
		} finally {
			// The schema has already been built from the stream, so closing it here loses nothing.
			if (xmlSchema != null) {
				try {
					xmlSchema.close();
				} catch (IOException e) {
					LOGGER.error(
							"Failed to close schema<META-INF/gdk-db-3.0.xsd> InputStream.",
							e);
				}
			}
		}

		if (schema == null) {
			throw new ConfigurationException(
					"Error to load schema<META-INF/gdk-db-3.0.xsd> of datasource xml configuration!");
		}

		boolean schemaSupported = false;
		try {
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setSchema(schema);
			parserFactory.setNamespaceAware(true);
			// setValidating only controls DTD validation; validation against the XSD comes from
			// setSchema.
			parserFactory.setValidating(false);
			disableExternalEntities(parserFactory);

			// Some factories ignore setSchema or throw UnsupportedOperationException; a non-null
			// getSchema confirms the schema is actually attached.
			schemaSupported = parserFactory.getSchema() != null;
		} catch (UnsupportedOperationException e) {
			schemaSupported = false;
		}

		// 默认的SAXParserFactory不支持schema时，强制使用
		// `com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl`
		// 对XML配置文件进行schema validation
		if (!schemaSupported) {
			try {
				// Loaded reflectively so the code still runs when the class is absent; in that
				// case only a warning is logged and the check below throws.
				parserFactory = (SAXParserFactory) Class
						.forName(
								"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl")
						.newInstance();// SAXParserFactoryImpl
				parserFactory.setSchema(schema);
				parserFactory.setNamespaceAware(true);
				parserFactory.setValidating(false);
				disableExternalEntities(parserFactory);

				schemaSupported = parserFactory.getSchema() != null;
			} catch (Exception e) {
				LOGGER.warn("`com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl` has been removed from JDK!!!");
			}
		}

		if (!schemaSupported) {
			throw new ConfigurationException(
					"Error! Cannot find any `SAXParserFactoryImpl`(include JDK default impl) to support schema validation.");
		}

	}

	/**
	 * 存放正在解析（含其上层include）的URL文件名，避免循环解析
	 */
	private static final Set<String> PARSED_FILENAMES = new HashSet<String>();

	// ======= 解析的配置项存储容器 : BEGIN =======

	private static final Properties CONSTANT_CONFIGURATIONS = new Properties();

	/**
	 * placeholder配置项，用于数据源配置项值中所设置的占位符的替换
	 */
	private static final Properties PLACEHOLDER_SETTINGS = new Properties();

	/**
	 * datasourceName -- properties
	 */
	private static final Map<String, Properties> CONFIGURATIONS = new CaseInsensitiveHashMap<Properties>();

	/**
	 * datasourceName -- master properties
	 */
	private static final Map<String, Properties[]> MASTER_CONFIGURATIONS = new CaseInsensitiveHashMap<Properties[]>();

	/**
	 * datasourceName -- slave properties
	 */
	private static final Map<String, Properties[]> SLAVE_CONFIGURATIONS = new CaseInsensitiveHashMap<Properties[]>();

	/**
	 * datasourceName -- Sequencer properties
	 */
	private static final Map<String, Properties> SEQUENCER_CONFIGURATIONS = new CaseInsensitiveHashMap<Properties>();

	/**
	 * datasourceName -- Sequence properties
	 */
	private static final Map<String, Properties[]> SEQUENCE_CONFIGURATIONS = new CaseInsensitiveHashMap<Properties[]>();

	/**
	 * linkName -- linkToName
	 */
	private static final Map<String, String> LINK_MAPPING = new CaseInsensitiveHashMap<String>();

	// ======= 解析的配置项存储容器 : END =======

	private static final String EMPTY_STR = "";

	private SAXParser saxParser;

	private URL configurationFile;

	/**
	 * 关闭外部实体解析，避免XML外部实体注入
	 */
	private static void disableExternalEntities(SAXParserFactory factory) {
		// A failure only logs a warning, and parsing continues with the factory's own settings.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			LOGGER.warn("Failed to disable external entities of SAXParserFactory.");
		}
	}

	/**
	 * 构造
	 * 
	 * @param fileUrl
	 *            GDK-DB配置XML文件地址
	 */
	XmlConfigurationParser(URL fileUrl) {
		this.configurationFile = fileUrl;
	}

	/**
	 * 开始解析配置XML
	 * 
	 * @param parentConstants
	 *            当前配置XML的配置项继承自父节点已设置的常量配置项
	 */
	void parseConfigure(Properties parentConstants) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("--- Start parsing datasource configure file<"
					+ configurationFile.toString() + ">.");
		}
		// The set holds only the files on the current include chain, because finally removes each
		// one. A file including itself directly or indirectly fails here, while the same file
		// included from two sibling places is parsed twice.
		if (!PARSED_FILENAMES.add(configurationFile.toString())) {
			throw new ConfigurationException(
					"Circular datasource configure file reference '"
							+ configurationFile.toString()
							+ "' in datasource includes!");
		}

		InputStream is = null;

		try {
			is = configurationFile.openStream();

			// Each file gets its own SAXParser, since a nested include starts another parse while
			// this one is still running.
			saxParser = parserFactory.newSAXParser();

			// The handler records the file path on every data source and starts from the inherited
			// constants.
			saxParser.parse(is, new ParserHandler(configurationFile.getPath(),
					parentConstants));
		} catch (IOException e) {
			throw new ConfigurationException(
					"When open configure file<"
							+ configurationFile.toString() + "> failed!", e);
		} catch (ParserConfigurationException configEx) {
			throw new ConfigurationException("When init Parser on configure file<"
					+ configurationFile.toString() + "> failed!", configEx);
		} catch (SAXException saxEx) {
			throw new ConfigurationException(
					"When parsing configure file<"
							+ configurationFile.toString() + "> failed!", saxEx);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
			saxParser = null;
			PARSED_FILENAMES.remove(configurationFile.toString());
		}

	}

	// --------------- Parsed datasource Configurations getter methods : BEGIN
	// ---------------

	static Map<String, Properties> getConfigurations() {
		// These getters return the live static maps, not copies.
		return CONFIGURATIONS;
	}

	static Map<String, Properties[]> getMasterConfigurations() {
		return MASTER_CONFIGURATIONS;
	}

	static Map<String, Properties[]> getSlaveConfigurations() {
		return SLAVE_CONFIGURATIONS;
	}

	static Map<String, Properties> getSequencers() {
		return SEQUENCER_CONFIGURATIONS;
	}

	static Map<String, Properties[]> getSequences() {
		return SEQUENCE_CONFIGURATIONS;
	}

	static Map<String, String> getLinkMapping() {
		return LINK_MAPPING;
	}

	static Properties getConstantConfigurations() {
		return CONSTANT_CONFIGURATIONS;
	}

	static Properties getPlaceholderSettings() {
		return PLACEHOLDER_SETTINGS;
	}

	// --------------- Parsed datasource Configurations getter methods : END
	// ---------------

	/**
	 * 根据用于占位符替换的配置文件地址（多个配置文件以逗号[,]分隔）,读取所有文件并存放在 {@link #PLACEHOLDER_SETTINGS}
	 * 静态配置项容器中，用于配置项占位符的替换
	 * 
	 * @param placeholderFile
	 *            占位符配置文件地址（可为URL位置，CLASSPATH相对路径等）
	 */
	static void loadPlaceholderSettings(String placeholderFile) {
		// A null or blank location is a no-op.
		if (placeholderFile == null || placeholderFile.trim().length() == 0) {
			return;
		}

		String[] files = placeholderFile.split(",");
		for (String file : files) {
			file = file.trim();
			// Empty entries such as the middle of "a.properties,,b.properties" are skipped.
			if (file.trim().length() == 0)
				continue;

			Set<URL> placeholderFiles = ResourceLoader.getResources(file);
			// Every named entry must resolve to at least one resource.
			if (placeholderFiles == null || placeholderFiles.size() == 0) {
				throw new ConfigurationException(
						"Could not found placeholder properties file<" + file
								+ ">!");
			}

			for (URL plFile : placeholderFiles) {
				Properties placeholder = new Properties();
				InputStream plis = null;
				try {
					plis = plFile.openStream();
					placeholder.load(plis);

					// Settings accumulate for the whole process; a later file overrides earlier
					// keys with the same name.
					PLACEHOLDER_SETTINGS.putAll(placeholder);

				} catch (IOException e) {
					throw new ConfigurationException(
							"Failed to load placeholder properties file<"
									+ file + ">!");
				} finally {
					if (plis != null) {
						try {
							plis.close();
							plis = null;
						} catch (IOException e) {
							throw new ConfigurationException(e);
						}
					}
				}
			}
		}
	}

	/**
	 * 替换配置节点中的占位符
	 * 
	 * @param props
	 *            所有待替换的配置项
	 */
	static void resolvePropertyValue(Properties props) {
		if(props == null || props.isEmpty()) {
			return;
		}

		// stringPropertyNames returns a snapshot that is not backed by props, so setProperty
		// inside the loop does not disturb the iteration.
		Set<String> keys = props.stringPropertyNames();
		String val = null;

		for(String key : keys) {
			val = props.getProperty(key);

			// Listed keys such as the file path, weight and master-slave flag, as well as null or
			// empty values, are kept literally.
			if(IGNORE_UNRESOLVED_PROPERTIES.contains(key) || val == null || val.isEmpty()) {
				continue;
			}

			// Placeholders are replaced first and the external resolvers run second, so a resolver
			// sees substituted text: "${host}/app" with host=db1 reaches the resolvers as
			// "db1/app".
			val = DefaultPropertyPlaceholderValueResolver.resolvePropertyValue(val, PLACEHOLDER_SETTINGS);

			val = ExternalServiceLoadedPropertyValueResolver.resolvePropertyValue(key, val);

			props.setProperty(key, val);
		}

	}

	/**
	 * <p>
	 * 根据待检测的配置项与已存在的所有配置项进行比较，若存在重复配置项则返回该配置项的名称，否则返回空
	 * </p>
	 * <p>
	 * 判断两个配置项是否重复的初步规则：对比配置项的 <code>driver-url</code> 、 <code>user</code> 、
	 * <code>password</code> 及 <code>gdkdb.is-masterslave</code> 是否相同（忽略大小写）
	 * </p>
	 * 
	 * @param configProp
	 *            待检测的、刚解析完成的配置项
	 * @return 已存在的重复配置项名称，若未存在则直接返回空
	 */
	static String getSamedConfigurationName(Properties configProp) {
		if (CONFIGURATIONS.isEmpty()) {
			return null;
		}

		// Only plain sources are compared. The cleaned driver-url, user, password and master-slave
		// flag must all match, ignoring case, with missing values treated as empty, and the first
		// match's name is returned.
		for (Properties p : CONFIGURATIONS.values()) {
			if (JdbcUtils
					.cleanDriverUrl(p.getProperty("driver-url", EMPTY_STR))
					.equalsIgnoreCase(
							JdbcUtils.cleanDriverUrl(configProp.getProperty(
									"driver-url", EMPTY_STR)))
					&& p.getProperty("user", EMPTY_STR)
							.equalsIgnoreCase(
									configProp.getProperty(
											"user", EMPTY_STR))
					&& p.getProperty("password", EMPTY_STR)
							.equalsIgnoreCase(
									configProp.getProperty(
											"password", EMPTY_STR))
					&& p.getProperty("gdkdb.is-masterslave", EMPTY_STR)
							.equalsIgnoreCase(
									configProp.getProperty(
											"gdkdb.is-masterslave",
											EMPTY_STR))) {
				return p.getProperty("name");
			}
		}
		return null;
	}

	/**
	 * Stateful SAX handler for one file: the flags and temporary containers track which
	 * datasource, master, slave or customize element is open. When the enclosing element closes,
	 * each container is published to the static maps and then cleared.
	 */
	static class ParserHandler extends DefaultHandler {

		/**
		 * 当前已知继承的常量配置
		 */
		private Properties constantsItem;

		/**
		 * 单数据源配置项临时存放容器，区分普通数据源和主从模式数据源，废除时清空
		 */
		private Properties datasourceItem;

		/**
		 * 主从式配置项容器，废除时清空
		 */
		private List<Properties> masterItems;

		private Properties masterItem;

		private List<Properties> slaveItems;

		private Properties slaveItem;
		
		/**
		 * Sequencer配置项容器，废除时清空
		 */
		private Properties sequencer;
		
		/**
		 * 每个 Sequencer 下管理的Sequence配置项容器，废除时清空
		 */
		private List<Properties> sequences;

		/**
		 * 解析到的当前数据源或连接名
		 */
		private String name;

		/**
		 * 当前元素的值
		 */
		private StringBuffer eleValue;

		/**
		 * 标志是否为master-slave模式连接配置
		 */
		private boolean isMasterSlaveMode = false;

		/**
		 * 当前是否已处于数据源节点标签<master/>内
		 */
		private boolean inMasterNode = false;

		/**
		 * 当前是否已处于数据源节点标签<slave/>内
		 */
		private boolean inSlaveNode = false;

		/**
		 * 当前是否已处于数据源节点标签<customize/>内
		 */
		private boolean inCustomizeNode = false;

		private String currentConfigFile;

		public ParserHandler(String currentConfigFile,
				Properties parentConstants) {
			// Copying the parent constants means constants declared in an included file do not
			// flow back into the including file's handler.
			this.currentConfigFile = currentConfigFile;

			constantsItem = new Properties();
			if (parentConstants != null && !parentConstants.isEmpty()) {
				constantsItem.putAll(parentConstants);
			}

			eleValue = new StringBuffer(100);
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attrs) throws SAXException {

			// 将元素值刷新
			eleValue.delete(0, eleValue.length());

			if ("constant".equals(qName)) {

				// Both attributes are trimmed; a placeholder-location constant loads its files at
				// once so later values can use them.
				String constantProp = attrs.getValue("name")
						.trim();
				String constantValue = attrs.getValue("value")
						.trim();
				constantsItem.setProperty(constantProp, constantValue);

				if ("placeholder-location".equals(constantProp)) {
					loadPlaceholderSettings(constantValue);
				}

			} else if ("datasource".equals(qName)) {

				// Resets per-datasource state so nothing leaks from the previous datasource
				// element.
				name = null;
				isMasterSlaveMode = false;
				inMasterNode = false;
				inSlaveNode = false;
				inCustomizeNode = false;
				datasourceItem = new Properties();
				datasourceItem.setProperty("gdkdb.datasource.cfg.file",
						currentConfigFile);

				name = attrs.getValue("name");
				datasourceItem.setProperty("name", name);
				// An absent master-slave attribute parses as false.
				isMasterSlaveMode = Boolean.parseBoolean(attrs
						.getValue("master-slave"));
				if (isMasterSlaveMode) {
					masterItems = new ArrayList<Properties>();// 临时容器
					slaveItems = new ArrayList<Properties>();// 临时容器
				}
				datasourceItem.setProperty("gdkdb.is-masterslave",
						String.valueOf(isMasterSlaveMode));

			} else if("password".equals(qName) && attrs.getLength() > 0){
				// The decrypter is stored on whichever container is open: master, slave or the
				// datasource itself.
				String pwdDecrypter = attrs.getValue("decrypter");
				if(pwdDecrypter != null && (pwdDecrypter = pwdDecrypter.trim()).length() > 0){
					(inMasterNode ? masterItem : inSlaveNode ? slaveItem : datasourceItem).setProperty("gdkdb.password-decrypter", pwdDecrypter);
				}
			} else if ("sequencer".equals(qName)
					&& (!isMasterSlaveMode || inMasterNode)) {
				
				// Accepted only in a plain source or inside the master; every attribute is copied
				// under its local name.
				sequencer = new Properties();// 临时容器
				sequences = new ArrayList<Properties>();
				
				int attrsLen = attrs.getLength();
				for (int i = 0; i < attrsLen; ++i) {
					sequencer.setProperty(attrs.getLocalName(i),
							attrs.getValue(i));
				}
				
			} else if ("sequence".equals(qName)
					&& (!isMasterSlaveMode || inMasterNode)) {
				
				Properties seqInfo = new Properties();
				int attrsLen = attrs.getLength();
				for (int i = 0; i < attrsLen; ++i) {
					seqInfo.setProperty(attrs.getLocalName(i),
							attrs.getValue(i));
				}
				// Each sequence is added to the list of the sequencer opened most recently.
				sequences.add(seqInfo);
				
			} else if ("master".equals(qName)) {

				if (!isMasterSlaveMode) {
					throw new ConfigurationException(
							"<master/> can only be defined in master-slave mode datasource(eg.<datasource master-slave=\"true\"/>) element!");
				}

				inMasterNode = true;
				masterItem = new Properties();
				// 为master创建临时容器
				if (attrs.getValue("weight") != null) {
					// Stored as raw text, and exempt from placeholder resolution because of
					// IGNORE_UNRESOLVED_PROPERTIES.
					masterItem.setProperty("gdkdb.masterslave.weight",
							attrs.getValue("weight"));
				}

			} else if ("slave".equals(qName)) {

				if (!isMasterSlaveMode) {
					throw new ConfigurationException(
							"<slave/> can only be defined in master-slave mode datasource(eg.<datasource master-slave=\"true\"/>) element!");
				}

				inSlaveNode = true;
				slaveItem = new Properties();
				// 为slave创建临时容器
				if (attrs.getValue("weight") != null) {
					slaveItem.setProperty("gdkdb.masterslave.weight",
							attrs.getValue("weight"));
				}

			} else if ("customize".equals(qName)) {

				inCustomizeNode = true;

			} else if ("include".equals(qName)
					&& attrs.getLength() > 0) {

				// The include runs synchronously inside startElement, so the included files'
				// sources are stored before the rest of this file, and only constants declared
				// above the include are inherited.
				String includeFile = attrs
						.getValue("datasource");

				/* 包含的XML文件与当前已知常量一起顺延解析 */
				if (includeFile != null && includeFile.trim().length() > 0) {
					String[] subfiles = includeFile.split(",");
					for (String f : subfiles) {
						Set<URL> subUrls = ResourceLoader.getResources(f = f.trim());
						if (subUrls == null || subUrls.size() == 0) {
							throw new ConfigurationException(
									"Can not find include datasource file<"
											+ f + ">!");
						}
						for (URL subFile : subUrls) {
							XmlConfigurationParser parser = new XmlConfigurationParser(subFile);
							parser.parseConfigure(constantsItem);
						}
					}
				}

			} else if ("link-mapping".equals(qName)
					&& attrs.getLength() > 0) {
				String lname = attrs.getValue("name");
				String linkto = attrs.getValue("linkto");

				if (lname == null || linkto == null) {
					throw new ConfigurationException(
							"The attributes `name` and `linkto` must all not be null of <link-mapping>!");
				}

				lname = lname.trim();
				linkto = linkto.trim();
				// 检测循环映射
				if(!lname.equalsIgnoreCase(linkto) && lname.equalsIgnoreCase(LINK_MAPPING.get(linkto))){
					// Only a direct pair is checked: adding a -> b fails when b -> a already
					// exists, while self-links pass.
					throw new ConfigurationException(
							String.format(
									"Circular link mapping reference [ %s -> %s , %s -> %s ]!",
									linkto, lname, lname, linkto));
				}

				// Declaring the same mapping again is accepted; a different target for an existing
				// name throws.
				String oldLinkto = LINK_MAPPING.put(lname, linkto);
				if(oldLinkto != null && !oldLinkto.equalsIgnoreCase(linkto)){
					throw new ConfigurationException(
							String.format(
									"There has already existed link-mapping[ %s -> %s ], and rejected to create the same link-mapping[ %s -> %s ]!",
									lname, oldLinkto, lname, linkto));
				}
			}

		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if ("constants".equals(qName)) {
				// Constants are resolved when the constants block closes, before any later
				// datasource copies them.
				resolvePropertyValue(constantsItem);
				CONSTANT_CONFIGURATIONS.putAll(constantsItem);
			}

			/* 非数据源管理元素标签，需将解析结果值存入相应配置项 */
			if (!isIgnoreValueElement(qName)) {
				// Text is stored under the element name in the open master, slave or datasource,
				// with the customize prefix inside customize:
				// <customize><poolName>x</poolName></customize> gives gdkdb.customize.poolName=x.
				String eleContent = eleValue.toString();
				if (inMasterNode) {
					masterItem.setProperty(inCustomizeNode ? "gdkdb.customize."+qName : qName,
							eleContent);
				} else if (inSlaveNode) {
					slaveItem.setProperty(inCustomizeNode ? "gdkdb.customize."+qName : qName,
							eleContent);
				} else {
					datasourceItem.setProperty(inCustomizeNode ? "gdkdb.customize."+qName : qName,
							eleContent);
				}

				// A placeholder-location inside a datasource loads its files when the element
				// closes, so only values resolved afterwards see them.
				if ("placeholder-location".equals(qName)) {
					loadPlaceholderSettings(eleContent);
				}
			}

			if ("master".equals(qName)) {

				inMasterNode = false;

				// A master with no values at all is dropped; its own decrypter runs before the
				// datasource-level values are merged in.
				if (!masterItem.isEmpty()) {// 存入master-slave容器
					decryptPassword(masterItem);
					masterItems.add(masterItem);
				}

			} else if ("slave".equals(qName)) {

				inSlaveNode = false;

				if (!slaveItem.isEmpty()) {// 存入master-slave容器
					decryptPassword(slaveItem);
					slaveItems.add(slaveItem);
				}
			} else if ("customize".equals(qName)) {

				inCustomizeNode = false;

			} else if ("sequencer".equals(qName)
					&& (!isMasterSlaveMode || inMasterNode)) {
				
				// With no sequences, the rest of the sequencer handling is skipped.
				if(sequences == null || sequences.isEmpty()) return;
				
				resolvePropertyValue(sequencer);
				
				// A sequence inherits only the attributes it lacks: with stagger="2" on the
				// sequencer, a sequence without stagger gets 2, while one with stagger="5" keeps
				// 5.
				String pStartVal = sequencer.getProperty("start-value");
				String pStagger = sequencer.getProperty("stagger");
				String pBankCapacity = sequencer.getProperty("bank-capacity");
				
				for(Properties seq : sequences){
					// Sequence配置项不存在时，使用Sequencer配置项进行补全
					if(!seq.containsKey("start-value")
						 && pStartVal != null){
						seq.setProperty("start-value", pStartVal);
					}
					if(!seq.containsKey("stagger")
							 && pStagger != null){
							seq.setProperty("stagger", pStagger);
					}
					if(!seq.containsKey("bank-capacity")
							 && pBankCapacity != null){
							seq.setProperty("bank-capacity", pBankCapacity);
					}
					resolvePropertyValue(seq);
				}

			} else if ("datasource".equals(qName)) {// 单个数据源配置节点完成

				// Every source first points to itself; a duplicate below then redirects the name
				// to the existing source.
				LINK_MAPPING.put(name, name);// 自己指向自己

				resolvePropertyValue(datasourceItem);

				// 优化数据源配置项
				optimizeDatasourceItems();

				// 将datasourceItem和masters、slaves存入配置项容器
				if (!isMasterSlaveMode) {// 非master-slave模式数据源配置

					// Duplicate detection applies only to plain sources.
					String existedName = getSamedConfigurationName(datasourceItem);

					if (existedName != null) {// 重复配置项
						LINK_MAPPING.put(name, existedName);
						LOGGER.info(String
								.format("We found that the datasource<%1$s> configuration as same as the datasource<%2$s> configuration, we created a link mapping[%1$s -> %2$s] to optimize it.",
										name, existedName));
						// The identical configuration is not stored; the name lives on only as a
						// link.
						datasourceItem = null;// 废弃
					} else {
						// put returns the earlier entry when the name is already used, which
						// triggers the duplicate-name error.
						Properties existProp = CONFIGURATIONS.put(name, datasourceItem);
						if (existProp != null){// 已存在同名数据源
							throw new ConfigurationException(
									"Exist duplicate datasource named<" + name + ">!");
						}
					}
				} else {// master-slave模式数据源

					// Exactly one non-empty master and at least one non-empty slave are required.
					if (masterItems == null || masterItems.isEmpty()
							|| masterItems.size() > 1) {
						throw new ConfigurationException(
								"In master-slave mode datasource<"
										+ name
										+ ">, there must be has a valid <master/> configuration!");
					}
					if (slaveItems == null || slaveItems.isEmpty()) {
						throw new ConfigurationException(
								"In master-slave mode datasource<"
										+ name
										+ ">, there must be at least one valid <slave/> configuration!");
					}

					//  master-slave 主从性质数据源下各主库和从库中的properties按如下方式补全
					for (Properties masterProp : masterItems) {
						// Masters and slaves inherit datasource-level values they do not set
						// themselves, including the constants and driver defaults added by
						// optimizeDatasourceItems, and are then resolved.
						mergeProperties(masterProp, datasourceItem);
						resolvePropertyValue(masterProp);
					}
					for (Properties slaveProp : slaveItems) {
						mergeProperties(slaveProp, datasourceItem);
						resolvePropertyValue(slaveProp);
					}

					// List 转数组存入map
					MASTER_CONFIGURATIONS.put(
							name,
							masterItems.toArray(new Properties[masterItems
									.size()]));
					SLAVE_CONFIGURATIONS.put(
							name,
							slaveItems
									.toArray(new Properties[slaveItems.size()]));
				}
				// A sequencer with no sequences is still stored, so the manager creates a
				// generator for it with no entries.
				if (sequencer != null) {
					SEQUENCER_CONFIGURATIONS.put(name, sequencer);
				}
				if(sequences != null && !sequences.isEmpty()){
					SEQUENCE_CONFIGURATIONS.put(name, sequences.toArray(new Properties[sequences.size()]));
				}

				// Clears the temporary containers so the next datasource element starts empty.
				datasourceItem = null;
				masterItems = null;
				masterItem = null;
				slaveItems = null;
				slaveItem = null;
				sequencer = null;
				sequences = null;
			}

		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one text node in several chunks, so the chunks are appended rather
			// than replaced.
			eleValue.append(ch, start, length);
		}

		public void error(SAXParseException ex) throws SAXException {
			// Validation errors, such as schema violations, stop the parse just like fatal errors.
			throw new ConfigurationException(ex);
		}

		public void fatalError(SAXParseException ex) throws SAXException {
			throw new ConfigurationException(ex);
		}

		public void warning(SAXParseException ex) throws SAXException {
			// Warnings are only logged and parsing continues.
			LOGGER.warn("XmlConfigurationParser WARNING: [at "
					+ ex.getLineNumber() + "] " + ex);
		}

		/**
		 * 1.参照常量配置项补全数据源中未配置项 2.对于JDBC URL中指定的数据库厂商类型，自动设置合适的JDBC驱动类。
		 * 3. 根据当前数据库厂商类型自动设置合适的XADatasource实现类（若有）<br/>
		 * 4. 若配置了密码解密类，则解密数据源密码
		 */
		private void optimizeDatasourceItems() {

			// 1.参照常量配置项补全数据源中未配置项
			for (Map.Entry<Object, Object> cEntry : constantsItem.entrySet()) {

				// Non-standard constant keys get the customize prefix: a constant "region" becomes
				// gdkdb.customize.region.
				String cnstKey = String.valueOf(cEntry.getKey());
				if(!ConfigSchema.isDefaultDefinedConfigElements(cnstKey)){// 非默认定义的配置项
					cnstKey = "gdkdb.customize." + cnstKey;// 自定义配置项，加上自定义前缀
				}
				
				// Only missing keys are filled, so the datasource's own values win over constants.
				if (!datasourceItem.containsKey(cnstKey)) {
					datasourceItem.setProperty(cnstKey,
							String.valueOf(cEntry.getValue()));
				}
			}

			// 2.对于JDBC URL中指定的数据库厂商类型，自动设置合适的JDBC驱动类。
			String driverUrl = datasourceItem.getProperty(
					"driver-url");
			// Without a driver-url, no driver class or XA class is derived.
			if (driverUrl != null && driverUrl.length() > 0) {

				String driverTypeFromDriverUrl = JdbcUtils.getDriverType(driverUrl);

				String driverClass = datasourceItem.getProperty(
						"driver-class");
				if (driverClass == null || driverClass.trim().length() == 0) {
					
					String driverClassFromDefs = Defaults.getJdbcDriver(driverTypeFromDriverUrl);
					if (driverClassFromDefs != null && driverClassFromDefs.trim().length() > 0) {
						datasourceItem.setProperty("driver-class",
								driverClassFromDefs.trim());
					} else {
						// An unknown URL type with no explicit driver-class is rejected.
						throw new ConfigurationException(
								"Can not automatically match the driver class from driver-url<"
										+ driverUrl
										+ ">, "
										+ "which is not supported in current version! Please manually set the driver-class.");
					}

				}

				// 3. 根据当前数据库厂商类型自动设置合适的XADatasource实现类
				String xaDatasource = Defaults.getJdbcDriver(
						"xa:" + driverTypeFromDriverUrl);
				// Whenever a default exists for the type, it overwrites any xa.datasource.class
				// already present.
				if(xaDatasource != null && xaDatasource.length() > 0){
					datasourceItem.setProperty("xa.datasource.class", xaDatasource);
				}
			}

			// 4.数据源密码的解密，如果密码解密类配置项存在的话
			decryptPassword(datasourceItem);
		}

		private void decryptPassword(Properties datasourceItem) {
			String pwdDecrypter = datasourceItem.getProperty("gdkdb.password-decrypter");
			if(pwdDecrypter != null && pwdDecrypter.trim().length() > 0){
				// A missing password is passed to the decrypter as an empty string.
				String encryptedPwd = datasourceItem.getProperty("password", "");
				try {
					// The decrypter class is instantiated by name on each call; any failure,
					// including a wrong type, becomes a ConfigurationException.
					PasswordDecrypter decrypter = (PasswordDecrypter)ReflectUtils.newInstance(pwdDecrypter);
					if(decrypter != null){
						datasourceItem.setProperty("password", decrypter.decrypt(encryptedPwd));
					}
				} catch (Exception e) {
					throw new ConfigurationException(
							"Can not decrypt the password<" + encryptedPwd + "> by decrypter<" + pwdDecrypter + ">!", e);
				}
			}
		}

		/**
		 * 是否为不取其值的配置项元素标签
		 * 
		 * @param name
		 *            标签名
		 * @return true: 是； false：不是
		 */
		private boolean isIgnoreValueElement(String name) {
			return IGNORE_CONTENT_ELES.contains(name);
		}

		/**
		 * 将 <code>sourceProp</code> 中存在而 <code>destProp</code> 中不存在的配置项拷贝到
		 * <code>destProp</code>
		 * 
		 * @param destProp
		 *            待补全的Properties
		 * @param sourceProp
		 *            拷贝来源
		 */
		private void mergeProperties(Properties destProp, Properties sourceProp) {
			// Only absent keys are copied, so a master with its own user keeps it but still gets
			// the driver-url from the datasource.
			for (Map.Entry<Object, Object> kv : sourceProp.entrySet()) {
				if (!destProp.containsKey(kv.getKey())) {
					destProp.put(kv.getKey(), kv.getValue());
				}
			}
		}
	}
}
