package com.obrifen.jdbc.sqlmap;

import java.util.List;

public interface DynamicHolder {
	public abstract String getParameterName();
	
	public abstract int getStartIndex();

	public abstract int getEndIndex();
	
	public abstract int getIndex();
	
	public abstract List<DynamicHolder> getParameters();
	
}
