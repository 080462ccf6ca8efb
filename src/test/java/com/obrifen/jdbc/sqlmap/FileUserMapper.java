package com.obrifen.jdbc.sqlmap;

import java.util.List;
import java.util.Map;

/** Its statements stand in FileUserMapper.xml beside its class name. */
public interface FileUserMapper {

    int add(Map<String, Object> user);

    long addReturningKey(Map<String, Object> user);

    int[] addRows(List<Object[]> rows);

    List<String> names(Map<String, Object> params);
}
