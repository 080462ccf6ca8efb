/*
 * Holds one named SQL statement definition: its id, raw text, statement type, batch and
 * generated-key options, result type, and the script engine that expands the text. Most setters
 * are package-private and ignore null, so those fields keep their defaults. getSql(Map) runs the
 * text through the selected engine unless that engine is disabled.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.script.ScriptEngineFactory;

import java.util.Map;

/**
 *  It is the sql command with name parameter
 *
 */
public class SQLCommand {

    // sql command id
    private String id = "";
    private String sql = "";
    private boolean batch = false;
    private int batchSize = 200;
    // default false
    private boolean returnGeneratedKey = false;
    private String resultType = "";
    private SQLCommandType type;
    private String script = "default";
    /**
     * True by default, so until setScript runs, the "default" engine is used without checking
     * whether it is disabled.
     */
    private boolean scriptEnabled = true;
    private String location = "";

    public String getId() {
        return id;
    }

    void setId(String id) {
        if (id != null) {
            this.id = id;
        }
    }

    public String getSql() {
        return sql;
    }

    void setSql(String sql) {
        if (sql != null) {
            this.sql = sql;
        }
    }

    public boolean isBatch() {
        return batch;
    }

    void setBatch(boolean batch) {
        this.batch = batch;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isReturnGeneratedKey() {
        return returnGeneratedKey;
    }

    void setReturnGeneratedKey(boolean returnGeneratedKey) {
        this.returnGeneratedKey = returnGeneratedKey;
    }

    public String getResultType() {
        return resultType;
    }

    void setResultType(String resultType) {
        if (resultType != null) {
            this.resultType = resultType;
        }
    }

    public boolean hasResultType() {
        // An empty string or "VOID" gives false, while "map" gives true.
        return resultType != null && !resultType.isEmpty() && !"void".equalsIgnoreCase(resultType);
    }

    public SQLCommandType getSQLCommandType() {
        return type;
    }

    void setSQLCommandType(String type) {
        // The name is upper-cased before lookup, so "select" maps to SELECT; an unknown name
        // throws IllegalArgumentException and a null name throws NullPointerException.
        this.type = SQLCommandType.valueOf(type.toUpperCase());
    }

    void setSQLCommandType(SQLCommandType type) {
        this.type = type;
    }

    public String getScript() {
        return script;
    }

    void setScript(String script) {
        if (script != null) {
            this.script = script.trim();
        }
        // This is recomputed on every call, even when a null argument leaves the previous engine
        // name in place.
        scriptEnabled = !ScriptEngineFactory.isEngineDisabled(this.script);
    }

    public String getLocation() {
        return location;
    }

    void setLocation(String location) {
        if (location != null) {
            this.location = location;
        }
    }

    private String getSqlId() {
        // Builds the engine's key from location and id, for example "user.xml#findAll".
        return new StringBuilder(50).append(location).append('#').append(id).toString();
    }

    /**
     * interpret the script and return the resulting sql command
     * 
     * @param params
     * @return the sql
     */
    public String getSql(Map<String, Object> params) {
        // With the engine disabled, the raw text is returned and params are ignored.
        return scriptEnabled ? ScriptEngineFactory.getEngine(script).eval(getSqlId(), sql, params) : sql;
    }

    @Override
    public String toString() {
        return "SQLCommand<" + type + "> [id=" + id + ", sql=" + sql + ", batch=" + batch + ", returnGeneratedKey="
                + returnGeneratedKey + ", script=" + script + ", location=" + location + "]";
    }

    /**
     * SQL command type
     */
    public enum SQLCommandType {
        SELECT, INSERT, UPDATE, DELETE, CALL;
    }
}
