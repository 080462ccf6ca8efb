package com.obrifen.jdbc.config;

import com.obrifen.io.ResourceLoader;
import com.obrifen.jdbc.PasswordDecrypter;
import com.obrifen.jdbc.util.CaseInsensitiveMap;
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

/**
 * Datasource xml configuration file parser.
 * 
 */
class XmlConfigurationParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlConfigurationParser.class);
    
    private static final List<String> IGNORE_CONTENT_ELES = Arrays.asList("datasources", "constants", "constant", "datasource", "masters", "master", "slaves", "slave", "customize", "sequencer", "sequence", "include", "link-mapping");
    private static final List<String> IGNORE_UNRESOLVED_PROPERTIES = Arrays.asList("placeholder-location", "gdkdb.datasource.cfg.file",
                                                                             "xa.datasource.class", "gdkdb.is-masterslave", "gdkdb.masterslave.weight");
    private static SAXParserFactory parserFactory;
    private static final Set<String> PARSED_FILENAMES;
    private static final Properties CONSTANT_CONFIGURATIONS;
    private static final Properties PLACEHOLDER_SETTINGS;
    private static final Map<String, Properties> CONFIGURATIONS;
    private static final Map<String, Properties[]> MASTER_CONFIGURATIONS;
    private static final Map<String, Properties[]> SLAVE_CONFIGURATIONS;
    private static final Map<String, Properties> SEQUENCER_CONFIGURATIONS;
    private static final Map<String, Properties[]> SEQUENCE_CONFIGURATIONS;
    private static final Map<String, String> LINK_MAPPING;
    
    private static final String EMPTY_STR = "";
    
    private URL configurationFile;
    static {
        InputStream schemaStream = null;
        Schema schema = null;
        try {
            schemaStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/gdk-db-3.2.xsd");
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            schema = schemaFactory.newSchema(new Source[]{new StreamSource(schemaStream)});
        } catch (SAXException e) {
            throw new ConfigurationException("Error to load schema<META-INF/gdk-db-3.2.xsd> of datasource xml configuration!", e);
        } finally {
            if(schemaStream != null) {
                try {
                    schemaStream.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close schema<META-INF/gdk-db-3.2.xsd> InputStream.", e);
                }
            }
        }
        
        if(schema == null) {
            throw new ConfigurationException("Error to load schema<META-INF/gdk-db-3.2.xsd> of datasource xml configuration!");
        }
        
        boolean schemaSupported = false;
        try {
            parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            parserFactory.setValidating(false);
            parserFactory.setSchema(schema);

            schemaSupported = parserFactory.getSchema() != null;
        } catch (UnsupportedOperationException e) {
            schemaSupported = false;
        }

        if (!schemaSupported) {
            try {
                parserFactory = (SAXParserFactory) Class.forName(
                        "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl").newInstance();

                parserFactory.setNamespaceAware(false);
                parserFactory.setValidating(false);
                parserFactory.setSchema(schema);
                schemaSupported = parserFactory.getSchema() != null;
            } catch (Exception e) {
                schemaSupported = false;
                LOGGER.warn("`com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl` has been removed from JDK!!!");
            }

        }
        
        if(!schemaSupported) {
            throw new ConfigurationException("Error! Cannot find any `SAXParserFactoryImpl`(include JDK default impl) to support schema validation.");
        }

        PARSED_FILENAMES = new HashSet<String>();
        CONSTANT_CONFIGURATIONS = new Properties();
        PLACEHOLDER_SETTINGS = new Properties();
        CONFIGURATIONS = new CaseInsensitiveMap<Properties>();
        MASTER_CONFIGURATIONS = new CaseInsensitiveMap<Properties[]>();
        SLAVE_CONFIGURATIONS = new CaseInsensitiveMap<Properties[]>();
        SEQUENCER_CONFIGURATIONS = new CaseInsensitiveMap<Properties>();
        SEQUENCE_CONFIGURATIONS = new CaseInsensitiveMap<Properties[]>();
        LINK_MAPPING = new CaseInsensitiveMap<String>();
    }
    
    XmlConfigurationParser(URL fileUrl) {
        configurationFile = fileUrl;
    }
    
    void parseConfigure(Properties parentConstants) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("--- Start parsing datasource configure file<" + configurationFile.toString() + ">.");
        }
        
        if(!PARSED_FILENAMES.add(configurationFile.toString())) {
            throw new ConfigurationException("Circular datasource configure file reference '" + configurationFile.toString() + "' in datasource includes!");
        }
        
        InputStream is = null;
        
        try {
            is = configurationFile.openStream();
            SAXParser saxParser = parserFactory.newSAXParser();
            saxParser.parse(is, new ParserHandler(configurationFile.getPath(), parentConstants));
        } catch (IOException e) {
            throw new ConfigurationException("When open configure file<" + configurationFile.toString() + "> failed!", e);
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException("When init Parser on configure file<" + configurationFile.toString() + "> failed!", e);
        } catch (SAXException e) {
            throw new ConfigurationException("When parsing configure file<" + configurationFile.toString() + "> failed!", e);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        
    }
    
    static Map<String, Properties> getConfigurations() {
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

    static void loadPlaceholderSettings(String placeholderFile) {
        if(placeholderFile == null || placeholderFile.trim().length() == 0) {
            return;
        }
        
        String[] files = placeholderFile.split(",");
        
        for(String file : files) {
            
            file = file.trim();
            if(file.trim().length() == 0) {
                continue;
            }
            
            Set<URL> placeholderFiles = ResourceLoader.getResources(file);
            if(placeholderFiles == null || placeholderFiles.size() == 0) {
                throw new ConfigurationException("Could not found placeholder properties file<"+ file +">!");
            }
            
            for(URL plFile : placeholderFiles) {
                Properties placeholder = new Properties();
                InputStream plis = null;
                try {
                    plis = plFile.openStream();
                    placeholder.load(plis);
                    PLACEHOLDER_SETTINGS.putAll(placeholder);
                } catch (IOException e1) {
                    throw new ConfigurationException("Failed to load placeholder properties file<"+ file +">!");
                } finally {
                    if(plis != null) {
                        try {
                            plis.close();
                            plis = null;
                        } catch (IOException e) {
                            LOGGER.warn("Failed to close InputStream of URL<" + plFile.toString() + ">", e);
                        }
                    }
                }
            }
            
        }
        
        
    }

    static void resolvePropertyValue(Properties props) {
        if(props == null || props.isEmpty()) {
            return;
        }
        
        Set<String> keys = props.stringPropertyNames();
        String val = null;
        
        for(String key : keys) {
            val = props.getProperty(key);
            
            if(IGNORE_UNRESOLVED_PROPERTIES.contains(key) || val == null || val.isEmpty()) {
                continue;
            }
            
            val = DefaultPropertyPlaceholderValueResolver.resolvePropertyValue(val, PLACEHOLDER_SETTINGS);
            
            val = ExternalServiceLoadedPropertyValueResolver.resolvePropertyValue(key, val);
            
            props.setProperty(key, val);
        }
        
    }

    static String getSamedConfigurationName(Properties configProp) {
        if(CONFIGURATIONS.isEmpty()) {
            return null;
        }
        
        for(Properties p : CONFIGURATIONS.values()) {
            if(JdbcUtils.cleanDriverUrl(p.getProperty("driver-url", EMPTY_STR)).equalsIgnoreCase(JdbcUtils.cleanDriverUrl(configProp.getProperty("driver-url", EMPTY_STR)))
            && p.getProperty("user", EMPTY_STR).equalsIgnoreCase(configProp.getProperty("user", EMPTY_STR))
            && p.getProperty("password", EMPTY_STR).equalsIgnoreCase(configProp.getProperty("password", EMPTY_STR))
            && p.getProperty("gdkdb.is-masterslave", EMPTY_STR).equalsIgnoreCase(configProp.getProperty("gdkdb.is-masterslave", EMPTY_STR))) {
                return p.getProperty("name");
            }
        }
        
        return null;
    }
    
    static class ParserHandler extends DefaultHandler {
        private String currentConfigFile;
        private Properties constantsItem;
        
        private Properties datasourceItem;
        
        private List<Properties> masterItems;
        private Properties masterItem;
        private List<Properties> slaveItems;
        private Properties slaveItem;
        
        private Properties sequencer;
        private List<Properties> sequences;

        private String name;

        private StringBuffer eleValue;
        
        private boolean isMasterSlaveMode = false;
        private boolean inMasterNode = false;
        private boolean inSlaveNode = false;

        private boolean inCustomizeNode = false;
        
        public ParserHandler(String currentConfigFile, Properties parentConstants) {
            this.currentConfigFile = currentConfigFile;
            constantsItem = new Properties();
            if(parentConstants != null && !parentConstants.isEmpty()) {
                constantsItem.putAll(parentConstants);
            }
            
            eleValue = new StringBuffer(100);
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            eleValue.delete(0, eleValue.length());
            
            if("constant".equals(qName)) {
                String constantProp = attrs.getValue("name").trim();
                String constantValue = attrs.getValue("value").trim();
                constantsItem.setProperty(constantProp, constantValue);
                
                if("placeholder-location".equals(constantProp)) {
                    loadPlaceholderSettings(constantValue);
                }
                
            } else if("datasource".equals(qName)) {
                name = null;
                isMasterSlaveMode = false;
                inMasterNode = false;
                inSlaveNode = false;
                inCustomizeNode = false;
                
                datasourceItem = new Properties();
                datasourceItem.setProperty("gdkdb.datasource.cfg.file", currentConfigFile);
                
                name = attrs.getValue("name");
                datasourceItem.setProperty("name", name);
                isMasterSlaveMode = Boolean.parseBoolean(attrs.getValue("master-slave"));
                if(isMasterSlaveMode) {
                    masterItems = new ArrayList<Properties>();
                    slaveItems = new ArrayList<Properties>();
                }
                datasourceItem.setProperty("gdkdb.is-masterslave", String.valueOf(isMasterSlaveMode));
            } else if("password".equals(qName) && attrs.getLength() > 0) {
                String pwdDecrypter = attrs.getValue("decrypter");
                if(pwdDecrypter != null && (pwdDecrypter = pwdDecrypter.trim()).length() > 0){
                    datasourceItem.setProperty("gdkdb.password-decrypter", pwdDecrypter);
                }
            } else if("sequencer".equals(qName) && (!isMasterSlaveMode || inMasterNode)) {
                sequencer = new Properties();
                sequences = new ArrayList<Properties>();
                int attrsLen = attrs.getLength();
                for(int i = 0;i < attrsLen;i++) {
                    sequencer.setProperty(attrs.getLocalName(i), attrs.getValue(i));
                }
            } else if("sequence".equals(qName) && (!isMasterSlaveMode || inMasterNode)) {
                Properties seqInfo = new Properties();
                int attrsLen = attrs.getLength();
                for(int i = 0;i < attrsLen;i++) {
                    seqInfo.setProperty(attrs.getLocalName(i), attrs.getValue(i));
                }
                sequences.add(seqInfo);
            } else if("master".equals(qName)) {
                if(!isMasterSlaveMode) {
                    throw new ConfigurationException("<master/> can only be defined in master-slave mode datasource(eg.<datasource master-slave=\"true\"/>) element!");
                }
                
                inMasterNode = true;
                masterItem = new Properties();
                if(attrs.getValue("weight") != null) {
                    masterItem.setProperty("gdkdb.masterslave.weight", attrs.getValue("weight"));
                }
            } else if("slave".equals(qName)) {
                if(!isMasterSlaveMode) {
                    throw new ConfigurationException("<slave/> can only be defined in master-slave mode datasource(eg.<datasource master-slave=\"true\"/>) element!");
                }
                
                inSlaveNode = true;
                slaveItem = new Properties();
                if(attrs.getValue("weight") != null) {
                    slaveItem.setProperty("gdkdb.masterslave.weight", attrs.getValue("weight"));
                }
            } else if("customize".equals(qName)) {
                inCustomizeNode = true;
            } else if("include".equals(qName) && attrs.getLength() > 0) {
                String includeFile = attrs.getValue("datasource");
                if(includeFile != null && includeFile.trim().length() > 0) {
                    String[] subfiles = includeFile.split(",");
                    for(String f : subfiles) {
                        Set<URL> subUrls = ResourceLoader.getResources(f);
                        if(subUrls == null || subUrls.size() == 0) {
                            throw new ConfigurationException("Can not find include datasource file<" + f + ">!");
                        }
                        for(URL subFile : subUrls) {
                            new XmlConfigurationParser(subFile).parseConfigure(constantsItem);
                        }
                    }
                }
            } else if("link-mapping".equals(qName) && attrs.getLength() > 0) {
                String lname = attrs.getValue("name");
                String linkto = attrs.getValue("linkto");
                
                if(lname == null || linkto == null) {
                    throw new ConfigurationException("The attributes `name` and `linkto` must all not be null of <link-mapping>!");
                }
                lname = lname.trim();
                linkto = linkto.trim();
                if(!lname.equalsIgnoreCase(linkto) && lname.equalsIgnoreCase(LINK_MAPPING.get(linkto))) {
                    throw new ConfigurationException(String.format("Circular link mapping reference [ %s -> %s , %s -> %s ]!", linkto, lname, lname, linkto));
                }
                String oldLinkto = LINK_MAPPING.put(lname, linkto);
                if(oldLinkto != null && !oldLinkto.equalsIgnoreCase(linkto)) {
                    throw new ConfigurationException(String.format("There has already existed link-mapping[ %s -> %s ], and rejected to create the same link-mapping[ %s -> %s ]!", lname, oldLinkto, lname, linkto));
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if("constants".equals(qName)) {
                resolvePropertyValue(constantsItem);
                
                CONSTANT_CONFIGURATIONS.putAll(constantsItem);
            }
            
            if(!isIgnoreValueElement(qName)) {
                String eleContent = eleValue.toString();
                
                if(inMasterNode) {
                    masterItem.setProperty(inCustomizeNode ? "gdkdb.customize." + qName : qName, eleContent);
                } else if(inSlaveNode) {
                    slaveItem.setProperty(inCustomizeNode ? "gdkdb.customize." + qName : qName, eleContent);
                } else {
                    datasourceItem.setProperty(inCustomizeNode ? "gdkdb.customize." + qName : qName, eleContent);
                }
                
                if("placeholder-location".equals(qName)) {
                    loadPlaceholderSettings(eleContent);
                }
            }
            
            if("master".equals(qName)) {
                inMasterNode = false;
                if(!masterItem.isEmpty()) {
                    masterItems.add(masterItem);
                }
            } else if("slave".equals(qName)) {
                inSlaveNode = false;
                if(!slaveItem.isEmpty()) {
                    slaveItems.add(slaveItem);
                }
            } else if("customize".equals(qName)) {
                inCustomizeNode = false;
            } else if("sequencer".equals(qName) && (!isMasterSlaveMode || inMasterNode)) {
                if(sequences == null || sequences.isEmpty()) {
                    // This is an invalid sequencer
                } else {
                    resolvePropertyValue(sequencer);
                    
                    String pStartVal = sequencer.getProperty("start-value");
                    String pStagger = sequencer.getProperty("stagger");
                    String pBankCapacity = sequencer.getProperty("bank-capacity");
                    
                    for(Properties seq : sequences) {
                        if(!seq.containsKey("start-value") && pStartVal != null){
                            seq.setProperty("start-value", pStartVal);
                        }
                        
                        if(!seq.containsKey("stagger") && pStagger != null){
                            seq.setProperty("stagger", pStagger);
                        }
                        
                        if(!seq.containsKey("bank-capacity") && pBankCapacity != null){
                            seq.setProperty("bank-capacity", pBankCapacity);
                        }
                        
                        resolvePropertyValue(seq);
                    }
                }
            }else if("datasource".equals(qName)) {
                LINK_MAPPING.put(name, name);
                
                optimizeDatasourceItems();
                
                resolvePropertyValue(datasourceItem);
                
                if(!isMasterSlaveMode) {
                    String existedName = getSamedConfigurationName(datasourceItem);
                    if(existedName != null) {
                        LINK_MAPPING.put(name, existedName);
                        LOGGER.info(String.format("We found that the datasource<%s> configuration as same as the datasource<%s> configuration, we created a link mapping[%s -> %s] to optimize it.", name, existedName, name, existedName));
                        datasourceItem = null;
                    } else {
                        Properties existProp = CONFIGURATIONS.put(name, datasourceItem);
                        if(existProp != null) {
                            throw new ConfigurationException("Exist duplicate datasource named<" + name + ">!");
                        }
                    }
                    
                } else {
                    if(masterItems == null || masterItems.isEmpty() || masterItems.size() > 1) {
                        throw new ConfigurationException("In master-slave mode datasource<" + name + ">, there must be has a valid <master/> configuration!");
                    }
                    
                    if(slaveItems == null || slaveItems.isEmpty()) {
                        throw new ConfigurationException("In master-slave mode datasource<" + name + ">, there must be at least one valid <slave/> configuration!");
                    }
                    
                    for(Properties masterProp : masterItems) {
                        mergeProperties(masterProp, datasourceItem);
                        resolvePropertyValue(masterProp);
                    }
                    
                    for(Properties slaveProp : slaveItems) {
                        mergeProperties(slaveProp, datasourceItem);
                        resolvePropertyValue(slaveProp);
                    }
                    
                    MASTER_CONFIGURATIONS.put(name, masterItems.toArray(new Properties[masterItems.size()]));
                    SLAVE_CONFIGURATIONS.put(name, slaveItems.toArray(new Properties[slaveItems.size()]));
                }
                
                if(sequencer != null) {
                    SEQUENCER_CONFIGURATIONS.put(name, sequencer);
                }
                if(sequences != null && !sequences.isEmpty()) {
                    SEQUENCE_CONFIGURATIONS.put(name, sequences.toArray(new Properties[sequences.size()]));
                }
                
                // Clear buffer variables
                datasourceItem = null;
                masterItems = null;
                masterItem = null;
                slaveItems = null;
                slaveItem = null;
                sequencer = null;
                sequences = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            eleValue.append(ch, start, length);
        }
        
        @Override
        public void error(SAXParseException ex) throws SAXException {
            throw new ConfigurationException(ex);
        }

        @Override
        public void fatalError(SAXParseException ex) throws SAXException {
            throw new ConfigurationException(ex);
        }

        @Override
        public void warning(SAXParseException ex) throws SAXException {
            LOGGER.warn("XmlConfigurationParser WARNING: [at " + ex.getLineNumber() + "] " + ex);
        }
        
        private void optimizeDatasourceItems() {
            for(Map.Entry<Object, Object>cEntry : constantsItem.entrySet()) {
                String cnstKey = String.valueOf(cEntry.getKey());
                if(!ConfigSchema.isDefaultDefinedConfigElements(cnstKey)) {
                    cnstKey = "gdkdb.customize." + cnstKey;
                }
                if(!datasourceItem.containsKey(cnstKey)) {
                    datasourceItem.setProperty(cnstKey, String.valueOf(cEntry.getValue()));
                }
            }
            
            
            String driverUrl = datasourceItem.getProperty("driver-url");
            if(driverUrl != null && driverUrl.length() > 0) {
                String driverTypeFromDriverUrl = JdbcUtils.getDriverType(driverUrl);
                String driverClass = datasourceItem.getProperty("driver-class");
                if(driverClass == null || driverClass.trim().length() == 0) {
                    String driverClassFromDefs = Defaults.getJdbcDriver(driverTypeFromDriverUrl);
                    if(driverClassFromDefs == null || driverClassFromDefs.trim().length() == 0) {
                        throw new ConfigurationException("Can not automatically match the driver class from driver-url<" + driverUrl + ">, which is not supported in current version! Please manually set the driver-class.");
                    }
                    datasourceItem.setProperty("driver-class", driverClassFromDefs.trim());
                }
                
                String xaDatasource = Defaults.getJdbcDriver("xa:"+driverTypeFromDriverUrl);
                if(xaDatasource != null && xaDatasource.length() > 0) {
                    datasourceItem.setProperty("xa.datasource.class", xaDatasource);
                }
            }
            
            String pwdDecrypter = datasourceItem.getProperty("gdkdb.password-decrypter");
            if(pwdDecrypter != null && pwdDecrypter.trim().length() > 0) {
                String encryptedPwd = datasourceItem.getProperty("password", EMPTY_STR);
                try {
                    PasswordDecrypter decrypter = (PasswordDecrypter)ReflectUtils.newInstance(pwdDecrypter);
                    if(decrypter != null) {
                        datasourceItem.setProperty("password", decrypter.decrypt(encryptedPwd));
                    }
                } catch (Exception e) {
                    throw new ConfigurationException("Can not decrypt the password<" + encryptedPwd + "> by decrypter<" + pwdDecrypter + ">!", e);
                }
            }
        }
        
        private boolean isIgnoreValueElement(String name) {
            return IGNORE_CONTENT_ELES.contains(name);
        }

        private void mergeProperties(Properties destProp, Properties sourceProp) {
            for(Map.Entry<Object, Object> kv : sourceProp.entrySet()) {
                if(!destProp.containsKey(kv.getKey())) {
                    destProp.put(kv.getKey(), kv.getValue());
                }
            }
        }
    }

}
