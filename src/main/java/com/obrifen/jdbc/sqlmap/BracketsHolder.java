/*
 * Records where one bracketed dynamic fragment sits in the SQL text and which named-parameter
 * holders it directly encloses, so that substitution keeps or drops it as a unit.
 */
package com.obrifen.jdbc.sqlmap;

import java.util.List;

/**
 * 动态SQL片段（[ ... ]）在SQL中的位置：start为'['所在位置，end不包含；params为直接包含在其中的命名参数
 */
@Deprecated
class BracketsHolder implements DynamicHolder {

	private final int start;
	private final int end;
	private final List<DynamicHolder> params;

	BracketsHolder(int start, int end, List<DynamicHolder> params) {
		this.start = start;
		this.end = end;
		this.params = params;
	}

	@Override
	public String getParameterName() {
		return null;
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
		// Has no value index of its own; only the enclosed holders carry one.
		return -1;
	}

	@Override
	public List<DynamicHolder> getParameters() {
		return params;
	}
}
