package com.obrifen.jdbc.sqlmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 动态SQL对象
 * 
 */
public final class MappedSQL {

	private final String originalSQL;

	private final List<String> namedParamNames;

	private final List<DynamicHolder> dynamicHolders;

	protected MappedSQL(String originalSql, List<String> namedParamNames, List<DynamicHolder> dynamicHolders) {
		this.originalSQL = originalSql;
		this.namedParamNames = namedParamNames != null ? namedParamNames : Collections.EMPTY_LIST;
		this.dynamicHolders = dynamicHolders != null ? dynamicHolders : Collections.EMPTY_LIST;
	}

	protected PreparedSQL substitute(Map<String, Object> valueMap) {
		if (namedParamNames.isEmpty()) {
			return new PreparedSQL(originalSQL, new Object[0]);
		}
		String sqlToUse = originalSQL;
		StringBuilder buf = new StringBuilder(originalSQL);
		List<DynamicHolder> paramHolderList = dynamicHolders;
		List<Integer> valueIndexes = new ArrayList<Integer>();
		int changeLen = 0, escapeStartIndex = -1, escapeEndIndex = -1, findIndex = 0;
		for (int i = 0, paramCount = paramHolderList.size(); i < paramCount; i++) {
			DynamicHolder holder = paramHolderList.get(i);
			if (holder instanceof ParameterHolder) {
				Object value = getMapValueIgnoreCaseKey(valueMap, holder.getParameterName());
				String placeholder = DynamicSQLParser.getPlaceholder(value);
				int startIndex = holder.getStartIndex(), endIndex = holder.getEndIndex();
				startIndex = ((startIndex - changeLen) >= 0 ? (startIndex - changeLen) : startIndex);
				endIndex -= changeLen;
				buf.replace(startIndex, endIndex, placeholder);
				int cLen = (placeholder.length() - (endIndex - startIndex));
				changeLen -= cLen;
				findIndex = endIndex + cLen;
				valueIndexes.add(holder.getIndex());
			} else if (holder instanceof BracketsHolder) {
				// brackets lying inside an already removed bracket block are skipped
				if (holder.getStartIndex() > escapeStartIndex && holder.getEndIndex() < escapeEndIndex) {
					continue;
				}
				List<DynamicHolder> subParamHolders = holder.getParameters();
				boolean allConditionExist = DynamicSQLParser.isBracketsParameterAllExists(subParamHolders, valueMap);
				if (!allConditionExist) {
					escapeStartIndex = holder.getStartIndex();
					escapeEndIndex = holder.getEndIndex();
					findIndex = holder.getStartIndex() - changeLen;
					String subStr = sqlToUse.substring(holder.getStartIndex(), holder.getEndIndex());
					int newIndex = buf.indexOf(subStr, findIndex);
					int cIndex = holder.getStartIndex() - newIndex;
					int startIndex = newIndex;
					int endIndex = holder.getEndIndex() - cIndex;
					buf.replace(startIndex, endIndex, "");
					changeLen += (endIndex - startIndex);
				} else {
					findIndex = holder.getStartIndex() - changeLen;
					String subStr = sqlToUse.substring(holder.getStartIndex(), holder.getEndIndex());
					int newIndex = buf.indexOf(subStr, findIndex);
					int cIndex = holder.getStartIndex() - newIndex;
					int removeStartIndex = newIndex;// TODO:缺陷：如果括号内有括号的嵌套，暂没有考虑
					for (DynamicHolder subParam : subParamHolders) {
						Object value = getMapValueIgnoreCaseKey(valueMap, subParam.getParameterName());
						String placeholder = DynamicSQLParser.getPlaceholder(value);
						int startIndex = subParam.getStartIndex() - cIndex;
						int endIndex = subParam.getEndIndex() - cIndex;
						buf.replace(startIndex, endIndex, placeholder);
						int cLen = (placeholder.length() - (endIndex - startIndex));
						changeLen -= cLen;
						cIndex -= cLen;
						valueIndexes.add(subParam.getIndex());
					}
					// remove the opening bracket
					buf.replace(removeStartIndex, removeStartIndex + 1, "");
					// remove the closing bracket
					int removeEndIndex = holder.getEndIndex() - cIndex - 1;
					buf.replace(removeEndIndex - 1, removeEndIndex, "");
					changeLen += 2;
				}
			}
		}
		String preparedSQL = buf.toString();
		if ((preparedSQL == null) || (preparedSQL.trim().length() == 0)) {
			throw new DynamicSQLSyntaxException(
					"Error: The prepared sql statment is empty, when MappedSql.substitute("
							+ (valueMap != null ? valueMap.toString() : "{}") + ") from named sql<" + originalSQL
							+ ">!");
		}
		Collections.sort(valueIndexes);
		List<Object> values = new ArrayList<Object>();
		Object value = null;
		for (Integer index : valueIndexes) {
			value = getMapValueIgnoreCaseKey(valueMap, this.namedParamNames.get(index));
			if (value == null) {
				values.add(null);// 1. Just add null value to values
				continue;
			}
			// 2. handle array type
			if (value.getClass().isArray() || value instanceof Object[]) {
				for (int i = 0, len = Array.getLength(value); i < len; i++) {
					values.add(Array.get(value, i));
				}
				continue;
			}
			// 3. handle collection type
			if (value instanceof Collection) {
				Iterator<?> entryIter = ((Collection<?>) value).iterator();
				while (entryIter.hasNext()) {
					values.add(entryIter.next());
				}
			} else {
				values.add(value); // 4. other types
			}
		}
		Object[] preparedParamValues = values.toArray(new Object[values.size()]);
		PreparedSQL preparedSql = new PreparedSQL(preparedSQL, preparedParamValues);
		preparedSql.setNamedParameterNames(getNamedParameterNames());
		return preparedSql;
	}

	private String[] getNamedParameterNames() {
		return this.namedParamNames.toArray(new String[this.namedParamNames.size()]);
	}

	/**
	 * 忽略大小写，遍历map，只比较key值的名字，忽略大小写，遇到key相同，直接获取value值。
	 */
	private static Object getMapValueIgnoreCaseKey(Map<String, Object> map, String key) {
		if ((key == null) || (map == null) || (map.isEmpty())) {
			return null;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getKey().trim().equalsIgnoreCase(key.trim())) {
				return entry.getValue();
			}
		}
		return null;
	}

}
