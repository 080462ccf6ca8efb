/*
 * Parses an SQL mapper XML file into SQL commands keyed by id and checks the file against an XSD
 * that is loaded once, in a static initializer. The static block builds one shared
 * SAXParserFactory that holds the schema. It falls back to the JDK's internal Xerces factory when
 * the default factory does not keep the schema, and fails class loading if neither does. The
 * constructor resolves the resource name to a URL. `parse` opens that URL, turns off external
 * entities and streams the XML through `ParserHandler`. The handler collects text in a single
 * buffer, stores `<sql>` segments so that later `<include>` elements can splice them in, and
 * records the command elements in document order.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.io.ResourceLoader;
import com.obrifen.jdbc.script.ScriptEngineFactory;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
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

class MapperSQLXMLParser
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MapperSQLXMLParser.class);
	
	/**
	 * Classpath resource name; it is read through the thread context class loader, so the XSD must
	 * be visible to that loader.
	 */
	private static final String SCHEMA_FILE = "META-INF/gdk-db3-mapper-file.xsd";
	/**
	 * Set only in the static block and shared by every parse call; each call makes its own
	 * SAXParser from it.
	 */
	private static SAXParserFactory parserFactory;
	static {
        // Schema to be used by parser
        InputStream schemaStream = null;
        Schema schema = null;
        try
        {
            schemaStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(SCHEMA_FILE);
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schema = schemaFactory.newSchema(new Source[] { new StreamSource(schemaStream) });
        }
        catch (SAXException e)
        {
            throw new MapperSQLException("Error to load schema<" + SCHEMA_FILE + "> for sql-mapper-file configuration!", e);
        } 
        finally {
    		// close the schema InputStream
        	if(schemaStream != null){
	        	try{
	        		schemaStream.close();
	        	}catch(IOException e){
	        		// 记录该异常日志, 不该影响正常的业务流程
	        		LOGGER.warn("Failed to close schema<" + SCHEMA_FILE + "> InputStream.", e);
	        	}
        	}
        }
        
        // Any exception thrown in this static block fails class initialization, so the class
        // cannot be used at all without a loaded schema.
        if(schema == null)
        {
        	throw new MapperSQLException("Error to load schema<" + SCHEMA_FILE + "> of sql-map-file configuration!");
        }

        // 检测schema验证功能是否支持
        boolean schemaSupported = false;
        // setSchema followed by getSchema tells whether the factory actually keeps the schema; a
        // factory that does not support schemas throws UnsupportedOperationException here instead.
        try
        {
            // SAXParserFactory.getSchema()，该方法默认抛出 UnsupportedOperationException异常
        	parserFactory = SAXParserFactory.newInstance();
        	parserFactory.setNamespaceAware(false);
        	parserFactory.setValidating(false);
        	parserFactory.setSchema(schema);
        	schemaSupported = (parserFactory.getSchema() != null);
        }
        catch (UnsupportedOperationException e)
        {
        	schemaSupported = false;
        }
        // Second attempt with the JDK-internal Xerces factory, loaded reflectively so that a JDK
        // without that class only logs a warning and falls through to the check below.
        if(!schemaSupported){
        	try
        	{
        		// 该Sun的SAXParserFactoryImpl支持schema验证
        		parserFactory = (SAXParserFactory) Class.forName("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl").newInstance();
            	parserFactory.setNamespaceAware(false);
            	parserFactory.setValidating(false);
            	parserFactory.setSchema(schema);
            	schemaSupported = (parserFactory.getSchema() != null);
        	}
        	catch(Exception e)
        	{
        		// 说明该Sun-SAXImpl中不存在
        		schemaSupported = false;
        		LOGGER.warn("`com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl` has been removed from JDK!!!");
        	}
        }
        // Reached when neither factory kept the schema; validated parsing is mandatory, so
        // construction stops here.
        if(!schemaSupported){
        	throw new MapperSQLException("Error! Cannot find any `SAXParserFactoryImpl`(include JDK default impl) to support schema validation.");
        }
	}
	
	/**
	 * Stays null when no resource matches the name, and `parse` then returns an empty map instead
	 * of failing.
	 */
	private URL mapperFile;
	
	public MapperSQLXMLParser(String mapperFile)
	{
		// Rejects null, empty and whitespace-only names before any lookup.
		if(mapperFile == null || mapperFile.isEmpty() || mapperFile.trim().isEmpty())
		{
			throw new MapperSQLException("SQL-mapper-file is required");
		}
		
		// When several resources match, only the first one the set's iterator yields is parsed.
		Set<URL> mapperFiles = ResourceLoader.getResources(mapperFile);
		if(mapperFiles != null && mapperFiles.size() > 0){
			this.mapperFile = mapperFiles.iterator().next();
		}
	}
	
	public Map<String, SQLCommand> parse()
	{
		if(this.mapperFile == null){
			return Collections.emptyMap();
		}
		InputStream is = null;
		try{
			is = this.mapperFile.openStream();
			// A new parser is made on each call; only the factory is shared.
			SAXParser saxParser = parserFactory.newSAXParser();
			// external entities are not resolved in sql-mapper-files
			saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The path part of the URL is stored as the location of every command parsed from this
			// file.
			ParserHandler parserHandler = new ParserHandler(this.mapperFile.getFile());
			saxParser.parse(is, parserHandler);
			return parserHandler.getSQLs();
		}
		catch(Exception e){
			// Every failure is wrapped in a new MapperSQLException, including MapperSQLException
			// thrown by the handler.
			throw new MapperSQLException(e);
		}
		finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					LOGGER.warn("Failed to close InputStream of sql-mapper-file<" + this.mapperFile.toString() + ">.", e);
				}
			}
		}
	}
	
	/**
	 * Holds per-document state (text buffer, current segment and command, root script settings),
	 * so a new instance is made for each parse.
	 */
	static class ParserHandler extends DefaultHandler
	{
		/**
		 *  <mapper>
		 */
		private static final String ROOT_ELE = "mapper";
		/**
		 *  <include refid="" />
		 */
		private static final String INCLUDE_ELE = "include";
		/**
		 *  <sql id=""></sql>
		 */
		private static final String SEGMENT_ELE = "sql";
		/**
		 * Elements that produce a SQLCommand; the element name itself becomes the command type.
		 */
		private static final List<String> REAL_SQL_ELES = Arrays.asList(new String[]{"select", "insert", "update", "delete", "call"});
		/**
		 * 拼接sql的blank-char, 该blank-char用于处理 ``xx\nyyy`` => ``xx yyy``的情况, 避免出现 ``xxyyy`` 的情况
		 */
		private static final char BLANK_CHAR = ' ';
		
		private final String xmlFile;
		/**
		 * Segment text by id; an include can only see segments whose closing tag has already been
		 * parsed.
		 */
		private Map<String, String> includedSegments = new HashMap<String, String>(10);
		/**
		 * Keeps document order; a repeated id replaces the earlier command but keeps its original
		 * position in the map.
		 */
		private Map<String, SQLCommand> sqls = new LinkedHashMap<String, SQLCommand>(50);
		/**
		 * One buffer shared by all elements; `characters` may deliver a single text run in several
		 * calls, so text is appended rather than set.
		 */
		private StringBuffer eleValue = new StringBuffer(300);
		private String currSegmentId = null;
		private SQLCommand currSQL = null;
		/**
		 * Used for every command unless the root or the command element names a script.
		 */
		private String defaultScript = "default";
		private boolean scriptDisabled = false;
		
		ParserHandler(String xmlfile){
			this.xmlFile = xmlfile;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attrs) throws SAXException 
		{
			if(ROOT_ELE.equals(qName)){
				String rootScript = attrs.getValue("script");
				if(!JdbcUtils.isEmpty(rootScript)){
					this.defaultScript = rootScript.trim();
					// When the root script's engine is disabled, each command gets the root script
					// and its own script attribute is ignored.
					this.scriptDisabled = ScriptEngineFactory.isEngineDisabled(this.defaultScript);
				}
				return;
			}
			
			// the include-tag must not clear the collected value
			if(!INCLUDE_ELE.equals(qName))
			{
				// Example: for `<select>select * from t where <include refid="c"/> order by
				// id</select>`, the buffer already holds "select * from t where " when the include
				// starts; clearing it there would drop that prefix.
				eleValue.delete(0, eleValue.length());
			}

			if(SEGMENT_ELE.equals(qName))
			{
				currSegmentId = attrs.getValue("id");
				return;
			}
			if(REAL_SQL_ELES.contains(qName))
			{
				currSQL = new SQLCommand();
				currSQL.setLocation(this.xmlFile);
				currSQL.setId(attrs.getValue("id"));
				currSQL.setSQLCommandType(qName);
				// batch
				currSQL.setBatch(Boolean.parseBoolean(attrs.getValue("batch")));
				// batchSize
				currSQL.setBatchSize(JdbcUtils.toInt(attrs.getValue("batchSize"), 200));
				// returnGeneratedKey
				currSQL.setReturnGeneratedKey(Boolean.parseBoolean(attrs.getValue("returnGeneratedKey")));
				// resultType
				currSQL.setResultType(attrs.getValue("resultType"));
				// script
				String sqlScript = attrs.getValue("script");
				// 1> 判断ROOT-ele的默认script是否已禁用
				// 2> 如果禁用，直接返回默认的script
				// 3> 未禁用, 判断当前sql-ele的script是否为空
				// 4> sql-ele的script为空, 取默认的script, 否则取设置的值
				currSQL.setScript(scriptDisabled 
						? defaultScript 
						: (JdbcUtils.isEmpty(sqlScript) ? defaultScript : sqlScript));
				return;
			}
			if(INCLUDE_ELE.equals(qName)){
				String refid = attrs.getValue("refid");
				String includedSqlCnt = includedSegments.get(refid);
				// Segments must come earlier in the file; a forward reference fails the whole
				// parse.
				if(includedSqlCnt == null){
					throw new MapperSQLException("Cannot find the included sql-segment by refid<" + refid 
							+ ">, the `<sql id=\"" + refid + "\"></sql>` must be defined before the `<include refid=\"" + refid + "\"/>`.");
				}
				// Padding keeps tokens apart, so "where" + "a=1" + "order" becomes "where  a=1
				// order" and never "wherea=1order"; trim and SQL whitespace make the extra blanks
				// harmless.
				eleValue.append(BLANK_CHAR).append(includedSqlCnt).append(BLANK_CHAR);
				return;
			}
			
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException 
		{
			eleValue.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
			if(SEGMENT_ELE.equals(qName))
			{
				// The segment is stored trimmed; padding is added again at each include.
				includedSegments.put(currSegmentId, eleValue.toString().trim());
				// MUST be clean
				eleValue.delete(0, eleValue.length());
				return; 
			}
			if(INCLUDE_ELE.equals(qName)){
				// cannot be clean here, because the included-ele maybe is in the middle of/front of the real-sql-ele
				return;
			}
			if(REAL_SQL_ELES.contains(qName))
			{
				// remove the left and right blank(includes \n, \r, \t and space) chars
				currSQL.setSql(eleValue.toString().trim());
				sqls.put(currSQL.getId(), currSQL);
				// MUST be clean
				eleValue.delete(0, eleValue.length());
				return;
			}
			if(ROOT_ELE.equals(qName)){
				// Segments belong to one document and are dropped at the end of the root element;
				// parsed commands are kept for getSQLs.
				includedSegments.clear();
				// MUST be clean
				eleValue.delete(0, eleValue.length());
				return;
			}
		}
		
		@Override
		public void warning(SAXParseException e) throws SAXException 
		{
			// Only warnings are logged; schema violations and malformed XML come through `error`
			// and `fatalError` and stop the parse.
			LOGGER.warn("SAXParse-warning: ", e);
		}
		
		@Override
		public void error(SAXParseException e) throws SAXException 
		{
			throw new MapperSQLException(e);
		}
		
		@Override
		public void fatalError(SAXParseException e) throws SAXException 
		{
			throw new MapperSQLException(e);
		}
		
		/**
		 * Returns the handler's own map, not a copy.
		 */
		public Map<String, SQLCommand> getSQLs(){
			return sqls;
		}
	}
}
