/*
 * Mapper read from classpath mappers/located.xml with script name "nashorn"; two() also declares
 * an inline select.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.annotation.MapperLocation;
import com.obrifen.jdbc.annotation.Script;
import com.obrifen.jdbc.annotation.Select;

@Script("nashorn")
@MapperLocation("classpath:mappers/located.xml")
public interface LocatedMapper {

    Integer one();

    @Select("select 2")
    Integer two();
}
