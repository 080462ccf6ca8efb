/*
 * Records one named parameter's name, its span in the SQL text and its position in the ordered
 * parameter name list, which substitute uses to fetch and order values.
 */
package com.obrifen.jdbc.sqlmap;

import java.util.Collections;
import java.util.List;

/**
 * 命名参数（:name）在SQL中的位置：start为':'所在位置，end不包含
 */
@Deprecated
class ParameterHolder implements DynamicHolder {

	private final String name;
	private final int start;
	private final int end;
	private final int index;

	ParameterHolder(String name, int start, int end, int index) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.index = index;
	}

	@Override
	public String getParameterName() {
		return name;
	}

	@Override
	public int getStartIndex() {
		return start;
	}

	@Override
	public int getEndIndex() {
		return end;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public List<DynamicHolder> getParameters() {
		// Has no inner holders, unlike a bracketed fragment.
		return Collections.emptyList();
	}
}
