/*
 * Inspects a mapper method once, by reflection, so that calls to it can be turned into SQL
 * parameters and their results shaped from stored facts. The constructor finds the raw return type
 * and sets flags that classify it (void, scalar, Map, array, bean, or a List of one of these). It
 * also finds the first PageBounds parameter and names every other parameter by its `@Param` value
 * or by its index. At call time `extractPageBounds` pulls the paging argument, and
 * `convertArgsToSQLCommandParams` builds the SQL parameter object from the argument array using
 * those names. Interface return types other than List and Map are rejected with
 * MapperSQLException, unless they count as scalar.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.annotation.Param;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.PageBounds;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MethodSignature {
	private Method method;

	private int paramCount = 0;
	/**
	 * Parameter index to name, in parameter order, with PageBounds parameters left out; it is
	 * unmodifiable, and empty when the method has no parameters.
	 */
	private Map<Integer, String> parameterNames;
	private Class<?> returnType;
	/**
	 * Element class of a List return type; it is null for a raw List or for an element such as `T`
	 * or `?`.
	 */
	private Class<?> returnParameterizedType;

	/**
	 * Index of the first PageBounds parameter, or -1 when there is none.
	 */
	private int pageBoundsArgIndex = -1;

	private boolean returnVoid = false;
	private boolean returnPrimitive = false;
	private boolean returnArray = false;
	private boolean returnPrimitiveArray = false;
	private boolean returnMap = false;
	private boolean returnBean = false;
	private boolean returnListPrimitive = false;
	private boolean returnListMap = false;
	private boolean returnListBean = false;
	private boolean returnListArray = false;
	private boolean returnListNoParameterizedType = false;

	MethodSignature(Method method) {
		this.method = method;
		Class<?>[] paramTypes = method.getParameterTypes();
		this.returnType = extractReturnType(method);

		this.paramCount = paramTypes.length;
		this.parameterNames = extractParameterNames(method);

		// 检测方法参数中是否有PageBounds
		this.pageBoundsArgIndex = extractPageBoundsArgIndex(method);

		// List, Void, Map, Array, Primitive, Bean
		if(List.class.isAssignableFrom(this.returnType)){ // returnType instanceof List
			// Map, Array, Primitive, Bean
			this.returnParameterizedType = extractReturnParameterizedType(method);
			// Covers a raw `List` and `List<T>`, where no element class can be found.
			if(this.returnParameterizedType == null){
				this.returnListNoParameterizedType = true;
			}
			else if(Map.class.isAssignableFrom(this.returnParameterizedType)){
				this.returnListMap = true;
			}
			else if(this.returnParameterizedType.isArray() && 
				JdbcUtils.isScalarType(this.returnParameterizedType.getComponentType())){
				this.returnListArray = true;
			}
			else if(JdbcUtils.isScalarType(this.returnParameterizedType)){
				this.returnListPrimitive = true;
			}else{
				// An interface element type other than Map has no class that could be
				// instantiated, so it is rejected up front.
				if(this.returnParameterizedType.isInterface()){
					throw new MapperSQLException("The return List-Parameterized-Type<" + this.returnParameterizedType + "> of method<"
							+ method + "> is not supported");
				}else{
					this.returnListBean = true;
				}
			}
		}else if(void.class == this.returnType){
			this.returnVoid = true;
		}else if(Map.class.isAssignableFrom(this.returnType)){
			this.returnMap = true;
		}else if(this.returnType.isArray()){
			// The two flags are set independently; an array whose component is neither scalar nor
			// primitive leaves every return flag false.
			this.returnArray = JdbcUtils.isScalarType(this.returnType.getComponentType());
			this.returnPrimitiveArray = this.returnType.getComponentType().isPrimitive();
		}else if(JdbcUtils.isScalarType(this.returnType)){
			this.returnPrimitive = true;
		}else{
			if(this.returnType.isInterface()){
				throw new MapperSQLException("The return-type<" + this.returnType + "> of method<" + method + "> is not supported");
			}
			this.returnBean = true;
		}
	}
	
	private Map<Integer, String> extractParameterNames(Method m){
		Class<?>[] paramTypes = m.getParameterTypes();
		// 如果方法参数个数为0
		if(paramTypes.length == 0){
			return Collections.emptyMap();
		}
		// 否则再解析参数注解
		Map<Integer, String> names = new LinkedHashMap<Integer, String>();
		Annotation[][] annos = m.getParameterAnnotations();
		String paramName = null;
		// getParameterAnnotations returns one array per parameter, so `i` also indexes paramTypes.
		for(int len = annos.length, i = 0; i < len; i++){
			if(isSpecialParam(paramTypes[i])){
				continue;
			}
			paramName = getParameterAnnoParamValue(annos[i]);
			// 如果paramName为空, 则再循环中, 参数的坐标就作为变量名字
			names.put(i, paramName != null ? paramName : String.valueOf(i));
		}
		return Collections.unmodifiableMap(names);
	}
	
	private String getParameterAnnoParamValue(Annotation[] annos){
		if(annos == null || annos.length == 0){
			return null;
		}
		for(Annotation ann : annos){
			if(ann instanceof Param){
				return ((Param) ann).value();
			}
		}
		return null;
	}
	
	private boolean hasAnnoParam(Annotation[] annos){
		if(annos == null || annos.length == 0){
			return false;
		}
		for(Annotation ann : annos){
			if(ann instanceof Param){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: `List<Map<String,Object>>` gives List.class; a type variable or generic array falls
	 * back to the erased return type.
	 */
	private Class<?> extractReturnType(Method m){
		// Type, the common interface for class, parameterized-type, type-variable, wildcard and generic-array types
		Type t = m.getGenericReturnType();
		if(t instanceof Class){
			return (Class<?>)t;
		}else if(t instanceof ParameterizedType){
			return (Class<?>)((ParameterizedType)t).getRawType();
		}
		// TypeVariable, WildcardType, GenericArrayType
		return m.getReturnType();
	}
	
	/**
	 * Example: `List<Map<String,Object>>` gives Map.class, `List<User>` gives User.class, and
	 * `List<T>` or `List<?>` gives null; only the first type argument is read.
	 */
	private Class<?> extractReturnParameterizedType(Method m){
		Type t = m.getGenericReturnType();
		if(t instanceof ParameterizedType){
			Type[] argTypes = ((ParameterizedType) t).getActualTypeArguments();
			if(argTypes == null || argTypes.length == 0){
				return null;
			}
			final Type pt = argTypes[0];
			// <Map<String,Object>>
			if(pt instanceof ParameterizedType){
				return (Class<?>)((ParameterizedType)pt).getRawType();
			}
			return pt instanceof Class ? (Class<?>)pt : null;
		}
		// 该返回值只关心 `ParameterizedType`
		// TypeVariable, WildcardType, Class, GenericArrayType
		return null;
	}
	
	/**
	 * Only the first PageBounds parameter is found; any later one is still left out of the
	 * parameter names.
	 */
	private int extractPageBoundsArgIndex(Method m){
		Class<?>[] paramTypes = m.getParameterTypes();
		if(paramTypes == null){
			return -1;
		}
		int len = paramTypes.length;
		for(int i = 0; i < len; i++){
			if(PageBounds.class.isAssignableFrom(paramTypes[i])){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 判断是否是特殊参数，特殊参数包含：
	 * PageBounds
	 */
	private static boolean isSpecialParam(Class<?> clazz){
		// PageBounds
		return PageBounds.class.isAssignableFrom(clazz);
	}

	public Method getMethod() {
		return method;
	}

	public Map<Integer, String> getParameterNames() {
		return parameterNames;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public Class<?> getReturnParameterizedType() {
		return returnParameterizedType;
	}

	/**
	 * Counts every parameter, including PageBounds, unlike getParameterNames.
	 */
	public int getParameterSize(){
		return paramCount;
	}
	
	public boolean hasPageBounds(){
		return pageBoundsArgIndex >= 0;
	}
	
	public int getPageBoundsArgIndex(){
		return pageBoundsArgIndex;
	}
	
	/**
	 * Assumes args is the full call array whenever hasPageBounds is true; a null PageBounds
	 * argument becomes PageBounds.DEFAULT.
	 */
	public PageBounds extractPageBounds(Object[] args){
		if(!hasPageBounds()){
			return null;
		}
		PageBounds pageBounds = (PageBounds) args[pageBoundsArgIndex];
		// fall back to the default PageBounds when the argument is null
		if(pageBounds == null){
			pageBounds = PageBounds.DEFAULT;
		}
		return pageBounds;
	}
	
	/**
	 * 该sql-data-params中的key, 为: 未使用@{@link Param}注解的参数使用参数下标作为key, 使用了的，则使用@{@link Param}注解中指定的值作为key
	 */
	public Object convertArgsToSQLCommandParams(Object[] args){
		// Returns null when there is nothing to bind, for example a method whose only parameter is
		// a PageBounds.
		if(args == null || args.length == 0 || parameterNames.isEmpty()){
			return null;
		}
		
		Class<?>[] paramTypes = method.getParameterTypes();
		Annotation[][] paramAnnos = method.getParameterAnnotations();
		
		// process the simple param: Map-type, Array-type
		if(parameterNames.size() == 1){// only one argument(`PageBounds` has be excluded already)
			/*
			java-params-type		sqlparams
			Map						args[index]
			simple-array-type		args[index] (without @Param)
			*/
			int argIndex = parameterNames.keySet().iterator().next();
			// Single-parameter shortcut: a Map argument is returned as it is, even when it carries
			// `@Param`; an array is returned as it is only without `@Param`, so `f(@Param("ids")
			// long[] ids)` still gives {"ids": ids}.
			Class<?> ptype = paramTypes[argIndex];
			if(Map.class.isAssignableFrom(ptype) || (ptype.isArray() && !hasAnnoParam(paramAnnos[argIndex]))){
				return args[argIndex];
			}
		}
		
		// prepare sql-data-params
		Map<String, Object> paramValues = new HashMap<String, Object>(this.parameterNames.size());
		Object argVal = null;
		int argIndex = -1;
		// Iteration follows parameter order, so with `f(Map m, @Param("id") Long id)`, m = {id=1}
		// and id = 2, the merged entry is overwritten and the result is {id=2}.
		for(Map.Entry<Integer, String> pname : parameterNames.entrySet()){
			argIndex = pname.getKey();
			argVal = args[argIndex];
			// A null argument adds no key at all, rather than a key mapped to null.
			if(argVal == null){
				continue;
			}
			
			// process the complicate params: scalar-type + Map-type + Array-type + JavaBean-type
			/*
			java-params-type		sqlparams-key
			1-scalar-type			paramName(@Param-value or arg-index)
			2-Map					method-params-keys
			3-JavaBean				paramName(@Param-value or arg-index)
			4-Array					paramName(@Param-value or arg-index)
			*/
			if(Map.class.isAssignableFrom(paramTypes[argIndex]) && !hasAnnoParam(paramAnnos[argIndex])){
				// Map[index] use the `Map.Entry.key` as sqlData-key
				paramValues.putAll((Map<String, Object>) argVal);
			}else{
				// JavaBean/Array[index] use parameterNames(@Param-value or `String.value(index)`) as sqlData-key
				paramValues.put(pname.getValue(), argVal);
			}
		}
		// An empty map, not null, when every argument was null.
		return paramValues;
	}
	
	// -------------------- method return-type mark------------------
	public boolean isReturnVoid() {
		return returnVoid;
	}

	public boolean isReturnPrimitive() {
		return returnPrimitive;
	}

	public boolean isReturnMap() {
		return returnMap;
	}

	public boolean isReturnBean() {
		return returnBean;
	}
	
	public boolean isReturnArray(){
		return returnArray;
	}
	
	/**
	 * the primitive-type of the component of the returnType-Array
	 */
	public boolean isReturnPrimitiveArray(){
		// Independent of isReturnArray; both can be true, and either can be true alone.
		return returnPrimitiveArray;
	}
	
	public boolean isReturnListPrimitive(){
		return returnListPrimitive;
	}
	
	public boolean isReturnListMap(){
		return returnListMap;
	}
	
	public boolean isReturnListBean(){
		return returnListBean;
	}
	
	public boolean isReturnListArray(){
		return returnListArray;
	}

	public boolean isReturnListNoParameterizedType() {
		return returnListNoParameterizedType;
	}

	/**
	 * Only flags that are true are listed.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(200);
		sb.append("MethodSignature<").append(method.toString()).append('>');
		sb.append("[returnType=").append(returnType.toString()).append(", ");
		
		if(returnArray) sb.append("returnArray=true, ");
		if(returnBean) sb.append("returnBean=true, ");
		if(returnListArray) sb.append("returnListArray=true, ");
		if(returnListBean) sb.append("returnListBean=true, ");
		if(returnListMap) sb.append("returnListMap=true, ");
		if(returnListNoParameterizedType) sb.append("returnListNoParameterizedType=true, ");
		if(returnListPrimitive) sb.append("returnListPrimitive=true, ");
		if(returnMap) sb.append("returnMap=true, ");
		if(returnPrimitive) sb.append("returnPrimitive=true, ");
		if(returnPrimitiveArray) sb.append("returnPrimitiveArray=true, ");
		if(returnVoid) sb.append("returnVoid=true, ");
		
		sb.append("]");
		return sb.toString();
	}
}
