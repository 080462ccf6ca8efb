/*
 * Deprecated read-only contract exposing a parameter name, start, end and position indexes, and
 * nested holders of the same type.
 */
package com.obrifen.jdbc.sqlmap;

import java.util.List;

@Deprecated
public interface DynamicHolder {

	public String getParameterName();
	
	public int getStartIndex();
	
	public int getEndIndex();
	
	public int getIndex();
	
	public List<DynamicHolder> getParameters();
}
