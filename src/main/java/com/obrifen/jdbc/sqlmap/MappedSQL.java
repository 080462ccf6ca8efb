/*
 * Turns a parsed named-parameter SQL into JDBC form for one value map. substitute walks the holder
 * list in order and rewrites a copy of the text: each :name becomes one '?' per value, and each
 * bracketed fragment either loses its brackets, when every name inside it is a map key, or is cut
 * out whole. Holder offsets refer to the unmodified text, so a running length delta maps them onto
 * the edited buffer. Values are then gathered in parameter-index order, with arrays and
 * collections flattened to match their placeholders.
 */
package com.obrifen.jdbc.sqlmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
class MappedSQL {

    private final String originalSQL;
    
    //存储参数名称的有序列表
    private final List<String> namedParamNames;
    
    /**
     * Holders in the order substitute consumes them; their start and end offsets index
     * originalSQL, not the edited buffer.
     */
    private final List<DynamicHolder> dynamicHolders;

    MappedSQL(String originalSql, List<String> namedParamNames, List<DynamicHolder> dynamicHolders) {
    	this.originalSQL = originalSql;
        this.namedParamNames = (namedParamNames != null ? namedParamNames : Collections.<String>emptyList());
        this.dynamicHolders = (dynamicHolders != null ? dynamicHolders : Collections.<DynamicHolder>emptyList());
    }

    /**
     * Substitutes on the named parameters in the supplied
     * MappedSql with its value it the value map
     * <p>
     * 将命名参数替换为值
     *
     * @param valueMap 参数名称及其对应值的Map
     * @return 替换占位符为参数的SQL
     */
    PreparedSQL substitute(Map<String, Object> valueMap) {
    	// With no named parameters the text is returned as is, including any brackets, with an
    	// empty value array.
    	if(namedParamNames.isEmpty()) {
			return new PreparedSQL(originalSQL, new Object[0]);
		}
    	
    	Map<String, Object> usedValueMap = (valueMap!=null ? valueMap : new HashMap<String, Object>(0));
    	// Fragment text is always read from the unedited SQL and then searched for in buf.
    	String sqlToUse = originalSQL;
    	StringBuilder buf = new StringBuilder(originalSQL);
        List<DynamicHolder> paramHolderList = dynamicHolders;
        
        List<Integer> valueIndexes = new ArrayList<Integer>();
        // Original offset minus current buffer offset so far; e.g. replacing ':id' by '?' adds 2,
        // so later holders move 2 left, while expanding ':ids' to '?, ?, ?' for three values
        // subtracts 3.
        int changeLen = 0;
        // Span of the last removed fragment; starting at -1 lets the first fragment through the
        // test below.
        int escapeStartIndex = -1;
        int escapeEndIndex = -1;
        int findIndex = 0;
        
        DynamicHolder holder = null;
        for(int i=0,size=paramHolderList.size(); i<size; i++){
        	holder = paramHolderList.get(i);
			if(holder instanceof ParameterHolder){
				Object value = getMapValueIgnoreCaseKey(usedValueMap, holder.getParameterName());
				
				String placeholder = getPlaceholder(value);
				
				int startIndex = holder.getStartIndex();
				int endIndex = holder.getEndIndex();
				int shiftedIndex = startIndex - changeLen;
				// A shift that would go below zero is not applied to the start.
				startIndex = shiftedIndex >= 0 ? shiftedIndex : startIndex;
				endIndex = endIndex - changeLen;
				buf.replace(startIndex, endIndex, placeholder);
				int cLen = placeholder.length() - (endIndex-startIndex);
				changeLen = changeLen - cLen;
				findIndex = endIndex + cLen;
				
				valueIndexes.add(holder.getIndex());
			}else if(holder instanceof BracketsHolder){
				// Skips a fragment lying strictly inside the last removed one, since its text is
				// already gone from buf.
				if(holder.getStartIndex() <= escapeStartIndex || holder.getEndIndex() >= escapeEndIndex){
					List<DynamicHolder> subParamHolders = holder.getParameters();
					// Key presence decides, not a non-null value; a fragment with no parameters,
					// or an empty map, counts as missing and is removed.
					boolean allConditionExist = isBracketsParameterAllExists(subParamHolders, usedValueMap);
					
					if(!allConditionExist){
						escapeStartIndex = holder.getStartIndex();
						escapeEndIndex = holder.getEndIndex();
						
						findIndex = holder.getStartIndex()-changeLen;
						String subStr = sqlToUse.substring(holder.getStartIndex(),holder.getEndIndex());
						// The fragment is located by its text from the shifted start, and the gap
						// between its original and found position converts its end offset.
						int newIndex = buf.indexOf(subStr, findIndex);
						int cIndex = holder.getStartIndex() - newIndex;
						int removeStartIndex = newIndex;
						int removeEndIndex = holder.getEndIndex()-cIndex;
						
						buf.replace(removeStartIndex, removeEndIndex,"");
						
						int removeLen = removeEndIndex-removeStartIndex;
						changeLen = changeLen + removeLen;
					}else{
						findIndex = holder.getStartIndex()-changeLen;
						String subStr = sqlToUse.substring(holder.getStartIndex(),holder.getEndIndex());
						int newIndex = buf.indexOf(subStr, findIndex);
						int cIndex = holder.getStartIndex() - newIndex;
						int removeStartIndex = newIndex;
						
						// cIndex absorbs each replacement's length change so the next inner holder
						// and the closing bracket are still located correctly.
						for(DynamicHolder subParam : subParamHolders){
							Object value = getMapValueIgnoreCaseKey(usedValueMap, subParam.getParameterName());
							
							String placeholder = getPlaceholder(value);
							
							int startIndex = subParam.getStartIndex()-cIndex;
							int endIndex = subParam.getEndIndex()-cIndex;
							buf.replace(startIndex, endIndex, placeholder);
							int cLen = placeholder.length() - (endIndex-startIndex);
							changeLen = changeLen - cLen;
							cIndex = cIndex - cLen;
							
							valueIndexes.add(subParam.getIndex());
						}
						
						// Brackets are stripped only after the inner placeholders so inner offsets
						// stay valid during replacement; the two dropped characters add 2 to
						// changeLen.
						buf.replace(removeStartIndex,removeStartIndex+1,"");
						int removeEndIndex = holder.getEndIndex()-cIndex-1;
						buf.replace(removeEndIndex-1,removeEndIndex,"");
						changeLen = changeLen + 2;
					}
	            }
			}
        }
        
        String preparedSQL = buf.toString();
        if(preparedSQL == null || preparedSQL.trim().length() == 0) {
        	throw new DynamicSQLSyntaxException("Error: The prepared sql statment is empty, when MappedSql.substitute("
                    + usedValueMap.toString()	+ ") from named sql<" + originalSQL + ">!");
        }
        
        // Values follow ascending parameter index, not the order in which holders were visited.
        Collections.sort(valueIndexes);
        List<Object> values = new ArrayList<Object>();
        Object value = null;
        for(Integer index : valueIndexes){
        	value = getMapValueIgnoreCaseKey(usedValueMap, namedParamNames.get(index));
        	if(value == null) {
        		values.add(null);
        	}else if(value.getClass().isArray() || (value instanceof Object[])) {
        		int len = Array.getLength(value);
	        	for(int k=0; k<len; k++) {
	        		values.add(Array.get(value, k));
	        	}
        	}else if(value instanceof Collection<?>) {
        		Iterator<?> entryIter = ((Collection<?>) value).iterator();
        		while(entryIter.hasNext()) {
                	values.add(entryIter.next());
                }
        	}else {
        		values.add(value);
        	}
        }
        
        Object[] preparedParamValues = values.toArray(new Object[values.size()]);
        PreparedSQL preparedSql = new PreparedSQL(preparedSQL, preparedParamValues);
        // The full ordered name list is attached, including names whose fragment was removed.
        preparedSql.setNamedParameterNames(getNamedParameterNames());
        return preparedSql;
    }

    /**
     * 返回参数名顺序列表
     */
    private String[] getNamedParameterNames() {
        return namedParamNames.toArray(new String[namedParamNames.size()]);
    }
    
    /**
     * 忽略大小写获取值
     */
    private static Object getMapValueIgnoreCaseKey(Map<String, Object> map, String key) {
		// Exact key first, then the first entry whose trimmed key equals the trimmed name ignoring
		// case; e.g. ' UserId ' matches 'userid'.
		if(key==null || map==null || map.isEmpty()){
			return null;
		}
		
		if(map.containsKey(key)) {
			return map.get(key);
		}
		
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if(entry.getKey()==null) {
				continue;
			}
			
			if(key.trim().equalsIgnoreCase(entry.getKey().trim())) {
				return entry.getValue();
			}
        }
		
		return null;
	}
    
    /**
     * One '?' for a scalar or null, one per element for an array or collection joined by ', ',
     * e.g. three elements give '?, ?, ?'; an empty array or collection gives an empty string.
     */
    private static String getPlaceholder(Object value){
    	int k = 0;
    	StringBuilder phBuf = new StringBuilder();
    	if(value != null && (value.getClass().isArray() || (value instanceof Object[]))) {
    		int len = Array.getLength(value);
    		for(; k<len; k++) {
    			if(k>0){
    				phBuf.append(", ");
    			}
    			phBuf.append('?');
    		}
    	}else if(value instanceof Collection<?>) {
    		Iterator<?> entryIter = ((Collection<?>) value).iterator();
    		while(entryIter.hasNext()) {
    			if(k>0){
    				phBuf.append(", ");
    			}
    			phBuf.append('?');
    			
    			entryIter.next();
    			k++;
            }
			
    	}else {
    		phBuf.append('?');
    	}
    	
    	return phBuf.toString();
    }
    
    private static boolean isBracketsParameterAllExists(List<DynamicHolder> parameterList, Map<String, Object> valueMap){
    	if(parameterList==null || parameterList.isEmpty() || valueMap==null || valueMap.isEmpty()){
    		return false;
    	}
    	
    	for(DynamicHolder param : parameterList){
    		boolean paramExist = valueMap.containsKey(param.getParameterName());
            if(paramExist) {
            	continue;
            }
			
			for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
				if(param.getParameterName().equalsIgnoreCase(entry.getKey().trim())) {
					paramExist = true;
					break;
				}
	        }
			
			if(!paramExist){
				return false;
			}
    	}
    	
    	return true;
    }
}
