/*
 * Builds, for each mapper type, a map from its abstract methods to MapperMethod objects carrying
 * their SQL commands, and serves lookups from a lazily filled cache. get drops a type's entry
 * whenever MapperSQLConfiguration reports it modified, so the next lookup parses it again. Parsing
 * takes the first Script annotation on the type or its superclasses as the default script, falling
 * back to "default". Each method's SQL comes from its annotation first, then from the
 * file-configured SQL with the same method name. Lookup failures are logged and returned as null.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.annotation.Call;
import com.obrifen.jdbc.annotation.Delete;
import com.obrifen.jdbc.annotation.Insert;
import com.obrifen.jdbc.annotation.Script;
import com.obrifen.jdbc.annotation.Select;
import com.obrifen.jdbc.annotation.Update;
import com.obrifen.jdbc.script.ScriptEngineFactory;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.LoadingCache;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MapperInterfaceMethodsCache {

	//缓存对象
	private static final LoadingCache<Class<?>, Map<Method, MapperMethod>> CACHE = new LoadingCache<Class<?>, Map<Method, MapperMethod>>() {
        @Override
    	public Map<Method, MapperMethod> load(Class<?> key) throws Exception {
    		return parseMethodsMapper(key);
    	}
    };
     
	/**
	 * 根据SQL映射接口方法获取映射方法对象
	 * <p>如果没有匹配对象，则返回<code>null</code>
	 *
	 * @param method SQL映射接口方法
	 * @return 方法对应的映射方法对象
	 */
	public static MapperMethod get(Method method) {
		if(method == null) {
			return null;
		}
		
		Class<?> declaringClass = method.getDeclaringClass();
		// The modification check runs before the lookup so a changed SQL configuration replaces
		// the cached commands instead of serving stale ones.
		if(MapperSQLConfiguration.modified(declaringClass)) {
			CACHE.invalidate(declaringClass);
		}

		try {
			// The cache is keyed by declaring class, so a method inherited from a superinterface
			// is resolved under that superinterface's own entry; default and static methods are
			// absent from the map and yield null.
			return CACHE.get(declaringClass).get(method);
		}catch(Throwable t) {
			// Any failure, including one thrown while loading, is logged and turned into a null
			// result rather than propagated.
			MapperMethod.LOGGER.error("", t);
		}
		
		return null;
	}
	
	/**
	 * 将映射接口的方法解析成方法对象
	 *
	 * @param mapperInterface SQL映射接口对象
	 * @return 方法与方法映射对象的映射
	 */
	private static Map<Method, MapperMethod> parseMethodsMapper(Class<?> mapperInterface){
		String defaultScript = null;
		List<Method> allMethods = new ArrayList<Method>();
		Class<?> targetClass = mapperInterface;
		
        // For an interface getSuperclass returns null, so this loop visits only the given type;
        // for a class it climbs to, but excludes, Object.
        while(targetClass != null && Object.class != targetClass) {
        	// The nearest Script annotation wins because the walk starts at the given type and
        	// later matches are skipped once one is set.
        	if(defaultScript==null) {
        		defaultScript = getMapperAnnotationScript(targetClass);
        	}
        	
    		Method[] ms = targetClass.getDeclaredMethods();
    		for(Method m : ms){
    			// default and static methods are run by the proxy itself
    			if(!m.isDefault() && !Modifier.isStatic(m.getModifiers())) {
    				allMethods.add(m);
    			}
    		}
    		
        	targetClass = targetClass.getSuperclass();
        }
		
		if(defaultScript==null) {
			defaultScript = "default";
		}
		// When the default engine is disabled, every method uses the default script and any
		// per-annotation script value is ignored.
		boolean scriptDisabled = ScriptEngineFactory.isEngineDisabled(defaultScript);
		
		Map<Method, MapperMethod> mappers = new HashMap<Method, MapperMethod>(allMethods.size());
		MapperSQLS sqlsFileMapper = MapperSQLConfiguration.getFileMapperSQLS(mapperInterface);
		
		SQLCommand methodSqlCmd = null;
		for(Method m : allMethods){
			methodSqlCmd = getMethodAnnotationSQLCommand(m, defaultScript, scriptDisabled);
			if(methodSqlCmd == null) {
				// The file lookup is by method name only, so overloaded methods receive the same
				// file-configured command.
				methodSqlCmd = sqlsFileMapper.getSQLCommand(m.getName());
			}
			
			// A method with no SQL is only logged; it still gets a MapperMethod, with a null
			// command.
			if(methodSqlCmd == null) {
				MapperMethod.LOGGER.error("Cannot find any SQL configed on method <" + m.toString() + ">");
			}

			mappers.put(m, new MapperMethod(m, methodSqlCmd));
		}
		
		return mappers;
	}
	
	private static String getMapperAnnotationScript(Class<?> mapperClass){
		if(!mapperClass.isAnnotationPresent(Script.class)) {
			return null;
		}
		
		return mapperClass.getAnnotation(Script.class).value();
	}
	
	/**
	 * Annotations are checked in the order Select, Insert, Update, Delete, Call, and the first
	 * present one decides the command. Each sets the id to the method name and the location to the
	 * declaring type's name. The script is the annotation's own unless it is empty or scripts are
	 * disabled; for example Select with script "" and default "default" gives "default".
	 */
	private static SQLCommand getMethodAnnotationSQLCommand(Method m, String defaultScript, boolean scriptDisabled){
		SQLCommand sqlCmd = null;
		
		Select select = m.getAnnotation(Select.class);
		if(select != null) {
			sqlCmd = new SQLCommand();
			sqlCmd.setId(m.getName());
			sqlCmd.setSql(select.value());
			sqlCmd.setSQLCommandType(SQLCommand.SQLCommandType.SELECT);
			sqlCmd.setScript(scriptDisabled ? defaultScript : (JdbcUtils.isEmpty(select.script()) ? defaultScript : select.script()));
			sqlCmd.setLocation(m.getDeclaringClass().getName());
			return sqlCmd;
		}
		
		Insert insert = m.getAnnotation(Insert.class);
		if(insert != null) {
			sqlCmd = new SQLCommand();
			sqlCmd.setId(m.getName());
			sqlCmd.setSql(insert.value());
			sqlCmd.setBatch(insert.batch());
			sqlCmd.setBatchSize(insert.batchSize());
			// Only Insert carries the generated-key flag.
			sqlCmd.setReturnGeneratedKey(insert.returnGeneratedKey());
			sqlCmd.setSQLCommandType(SQLCommand.SQLCommandType.INSERT);
			sqlCmd.setScript(scriptDisabled ? defaultScript : (JdbcUtils.isEmpty(insert.script()) ? defaultScript : insert.script()));
			sqlCmd.setLocation(m.getDeclaringClass().getName());
			return sqlCmd;
		}
		
		Update update = m.getAnnotation(Update.class);
		if(update != null) {
			sqlCmd = new SQLCommand();
			sqlCmd.setId(m.getName());
			sqlCmd.setSql(update.value());
			sqlCmd.setBatch(update.batch());
			sqlCmd.setBatchSize(update.batchSize());
			sqlCmd.setSQLCommandType(SQLCommand.SQLCommandType.UPDATE);
			sqlCmd.setScript(scriptDisabled ? defaultScript : (JdbcUtils.isEmpty(update.script()) ? defaultScript : update.script()));
			sqlCmd.setLocation(m.getDeclaringClass().getName());
			return sqlCmd;
		}
		
		Delete delete = m.getAnnotation(Delete.class);
		if(delete != null) {
			sqlCmd = new SQLCommand();
			sqlCmd.setId(m.getName());
			sqlCmd.setSql(delete.value());
			sqlCmd.setBatch(delete.batch());
			sqlCmd.setBatchSize(delete.batchSize());
			sqlCmd.setSQLCommandType(SQLCommand.SQLCommandType.DELETE);
			sqlCmd.setScript(scriptDisabled ? defaultScript : (JdbcUtils.isEmpty(delete.script()) ? defaultScript : delete.script()));
			sqlCmd.setLocation(m.getDeclaringClass().getName());
			return sqlCmd;
		}
		
		Call call = m.getAnnotation(Call.class);
		if(call != null) {
			sqlCmd = new SQLCommand();
			sqlCmd.setId(m.getName());
			sqlCmd.setSql(call.value());
			// Call commands are never batched, whatever the annotation holds.
			sqlCmd.setBatch(false);
			sqlCmd.setSQLCommandType(SQLCommand.SQLCommandType.CALL);
			sqlCmd.setScript(scriptDisabled ? defaultScript : (JdbcUtils.isEmpty(call.script()) ? defaultScript : call.script()));
			sqlCmd.setLocation(m.getDeclaringClass().getName());
			return sqlCmd;
		}
		
		return null;
	}

	private MapperInterfaceMethodsCache() {
	}
}
