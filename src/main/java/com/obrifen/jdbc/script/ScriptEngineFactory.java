/*
 * Turns a configured engine name into an SQLScriptEngine that yields the final SQL text for a
 * mapped statement. The name "default", in any letter case, gets one shared engine that returns
 * the SQL unchanged. Any other name is looked up through javax.script, and the wrapper it returns
 * runs the SQL as a script with the parameters bound as variables; the script's result, turned
 * into a string, is the SQL. An empty name means scripting is off, as isEngineDisabled reports.
 */
package com.obrifen.jdbc.script;

import com.obrifen.jdbc.sqlmap.MapperSQLException;
import com.obrifen.jdbc.util.JdbcUtils;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * 映射SQL的脚本引擎：<code>default</code>引擎按原样返回SQL；其他名称使用同名的<code>javax.script</code>引擎，
 * 以参数为变量执行SQL脚本，脚本结果即为最终SQL；名称为空时不启用脚本
 */
public final class ScriptEngineFactory {

    public static final String DEFAULT_ENGINE = "default";

    /**
     * SQL脚本引擎
     */
    public interface SQLScriptEngine {

        /**
         * @param scriptId 脚本标识：location#id
         * @param sql SQL脚本
         * @param params 参数，可为null
         * @return 最终SQL
         */
        String eval(String scriptId, String sql, Map<String, Object> params);
    }

    private static final SQLScriptEngine DEFAULT = new SQLScriptEngine() {
        @Override
        public String eval(String scriptId, String sql, Map<String, Object> params) {
            return sql;
        }
    };

    private ScriptEngineFactory() {
    }

    public static boolean isEngineDisabled(String name) {
        return JdbcUtils.isEmpty(name);
    }

    public static SQLScriptEngine getEngine(final String name) {
        if (DEFAULT_ENGINE.equalsIgnoreCase(name)) {
            return DEFAULT;
        }
        // A new ScriptEngineManager is built on each call, so the engine is found again each time
        // getEngine runs. An unknown name fails here, when the engine is fetched, not later during
        // eval.
        final javax.script.ScriptEngine engine = new ScriptEngineManager().getEngineByName(name);
        if (engine == null) {
            throw new MapperSQLException("Cannot find the script engine named <" + name + ">!");
        }
        return new SQLScriptEngine() {
            @Override
            public String eval(String scriptId, String sql, Map<String, Object> params) {
                // Fresh bindings are made for each eval, so variables from one call never carry
                // into the next.
                Bindings bindings = engine.createBindings();
                if (params != null) {
                    bindings.putAll(params);
                }
                try {
                    // String.valueOf turns a null script result into the text "null" instead of
                    // throwing.
                    return String.valueOf(engine.eval(sql, bindings));
                } catch (ScriptException e) {
                    throw new MapperSQLException("Failed to eval the script<" + scriptId + "> by engine<" + name + ">!", e);
                }
            }
        };
    }

}
