package com.obrifen.jdbc.sqlmap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses SQL with named parameters (:name), optional dynamic sections ([ ... ])
 * and text placeholders (#{name} / ${name}) into a prepared statement SQL.
 */
class NamedDynamicSQLParser {

    /**
     * Example: "SELECT * FROM t WHERE 1=1 [AND id = :id]" with a null or empty map gives "SELECT *
     * FROM t WHERE 1=1 " and no values; with id=5 it gives "SELECT * FROM t WHERE 1=1 AND id = ?"
     * and values [5]. A null sql fails on length().
     */
    static PreparedSQL parse(final String sql, final Map<String, Object> paramContext) {

        final Map<String, Object> paramsMap = paramContext != null ? paramContext : new HashMap<String, Object>(0);
        // Stack of open brackets; push and poll both work on the head, so the innermost open
        // bracket is always the one polled or peeked.
        final Deque<DynamicParam> brackets = new ArrayDeque<>();
        final List<String> namedParams = new ArrayList<>();
        // Every value in placeholder order, kept even when its bracket is dropped, because
        // brackets refer to entries by index and a real removal would shift the indexes of later
        // entries.
        final List<ParamValue> paramsValue = new ArrayList<>();

        final int length = sql.length();
        final StringBuilder parsedSql = new StringBuilder(length);
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        boolean inDoubleColon = false;
        boolean inEscape = false;
        // Set when the current character must not be appended at the end of the iteration, because
        // its text was already written or deliberately left out.
        boolean ignoreChar = false;
        for (int i = 0; i < length; i++) {
            char c = sql.charAt(i);
            int nextPos = i + 1;
            ignoreChar = false;
            if (inSingleQuote) {
                if (c == '\'') {
                    inSingleQuote = false;
                }
            } else if (inDoubleQuote) {
                if (c == '"') {
                    inDoubleQuote = false;
                }
            } else if (inMultiLineComment) {
                if (c == '*' && nextPos < length && sql.charAt(nextPos) == '/') {
                    inMultiLineComment = false;
                }
            } else if (inDoubleColon) {
                // const ::pgType
                if (!Character.isJavaIdentifierPart(c)) {
                    // The state starts on the first colon of ::, so it ends on the second colon,
                    // which is not an identifier character; this keeps x::int from being read as a
                    // parameter named int.
                    inDoubleColon = false;
                }
            } else {
                if (inSingleLineComment) {
                    if (c == '\n') {
                        inSingleLineComment = false;
                    }
                } else {
                    if (c == '\'') {
                        inSingleQuote = true;
                    } else if (c == '"') {
                        inDoubleQuote = true;
                    } else if (c == '/' && nextPos < length && sql.charAt(nextPos) == '*') {
                        inMultiLineComment = true;
                    } else if (c == '-' && nextPos < length && sql.charAt(nextPos) == '-') {
                        inSingleLineComment = true;
                    } else {

                        // escaped ':', '[' or ']'
                        if (c == '\\' && nextPos < length && (sql.charAt(nextPos) == ':'
                                || sql.charAt(nextPos) == '[' || sql.charAt(nextPos) == ']')) {
                            // The backslash is skipped by continue, and inEscape makes the next
                            // ':', '[' or ']' fall through as plain text, so \[ yields a literal [
                            // and \:id yields the text :id.
                            inEscape = true;
                            continue;
                        }
                        if (c == ':' && nextPos < length && sql.charAt(nextPos) == ':') {
                            inDoubleColon = true;
                            inEscape = false;
                        } else if (c == '[') {// dynamic sql start
                            if (!inEscape) {
                                // The start is the current output length, and continue keeps the
                                // '[' itself out of the output.
                                brackets.push(new DynamicParam().setStartPosition(parsedSql.length()));
                                continue;
                            }
                            inEscape = false;
                        } else if (c == ']') {// dynamic sql end
                            if (!inEscape) {
                                DynamicParam dynamicParam = brackets.poll();
                                if (dynamicParam == null) {
                                    throw new DynamicSQLSyntaxException(
                                            "Brackets[ ] not full matches of the sql: " + sql);
                                }
                                // Nested brackets are already closed and cut by now, so this end
                                // offset already reflects their removal and the span stays
                                // consistent.
                                dynamicParam.setEndPosition(parsedSql.length());
                                // Only names written directly in this bracket are listed; a nested
                                // bracket's names were checked when that bracket closed.
                                List<String> itsParams = dynamicParam.getParams();
                                boolean allExists = true;
                                for (String p : itsParams) {
                                    // hasParam tests only that the root key exists, so a key
                                    // mapped to null, or a missing nested property, still keeps
                                    // the section.
                                    if (!hasParam(p, paramsMap)) {
                                        allExists = false;
                                        break;
                                    }
                                }
                                if (!allExists) {
                                    // delete
                                    // sql
                                    parsedSql.delete(dynamicParam.getStartPosition(), dynamicParam.getEndPosition());
                                    // value
                                    List<Integer> delValsIndex = dynamicParam.getParamsValueIndex();
                                    // Indexes were added in increasing order, so the first and
                                    // last bound the range, and values of surviving nested
                                    // brackets lie inside it and are flagged as well.
                                    int firstIndx = delValsIndex.get(0);
                                    int lastIndx = delValsIndex.get(delValsIndex.size() - 1);
                                    for (int p = firstIndx; p <= lastIndx; p++) {
                                        paramsValue.get(p).setDeleted(true);// logic delete
                                    }

                                }

                                // The ']' is not appended.
                                continue;
                            }
                            inEscape = false;
                        } else if (c == ':' && nextPos < length && isValidCharStart(sql.charAt(nextPos))) {
                            if (!inEscape) {
                                // The name runs over identifier characters and dots, so
                                // ":user.name," yields "user.name".
                                int j = i + 1;
                                while (j < length && isValidCharPart(sql.charAt(j))) {
                                    j++;
                                }
                                String name = sql.substring(i + 1, j);
                                c = '?'; // replace the parameter with a JDBC placeholder
                                // i now points at the last character of the name, and the loop's
                                // i++ moves past it; the '?' now in c is appended below unless the
                                // value expands.
                                i += name.length(); // skip past the end if the parameter

                                // Every name is recorded in source order, including names inside
                                // sections that are later removed.
                                namedParams.add(name);

                                // The name is registered only with the innermost bracket, while
                                // addParamValueIndex gives its value indexes to every open
                                // bracket.
                                DynamicParam dynamicParam = brackets.peek();
                                if (dynamicParam != null) {
                                    dynamicParam.addParam(name);
                                }

                                Object val = getParamValue(name, paramsMap);
                                // array or List or other
                                if (val != null && isMultiValue(val)) {
                                    //array
                                    ignoreChar = true;
                                    // Each element becomes its own placeholder: an array {1,2,3}
                                    // writes "?,?,?" and adds three values, an empty array or
                                    // collection writes nothing, and Array.get boxes the elements
                                    // of primitive arrays.
                                    if (val.getClass().isArray() || val instanceof Object[]) {
                                        int len = Array.getLength(val);
                                        for (int k = 0; k < len; k++) {
                                            paramsValue.add(new ParamValue(Array.get(val, k)));
                                            if (k > 0) {
                                                parsedSql.append(',');
                                            }
                                            parsedSql.append('?');
                                            if (dynamicParam != null) {
                                                addParamValueIndex(brackets, paramsValue.size() - 1);
                                            }
                                        }
                                    } else if (val instanceof Iterable) {// collection
                                        Iterator<?> valsIter = ((Iterable<?>) val).iterator();
                                        int k = 0;
                                        while (valsIter.hasNext()) {
                                            paramsValue.add(new ParamValue(valsIter.next()));
                                            if (k++ > 0) {
                                                parsedSql.append(',');
                                            }
                                            parsedSql.append('?');
                                            if (dynamicParam != null) {
                                                addParamValueIndex(brackets, paramsValue.size() - 1);
                                            }
                                        }
                                    }
                                } else {
                                    // A single value, null included, is paired with the one '?'
                                    // appended at the end of the iteration.
                                    paramsValue.add(new ParamValue(val));
                                    if (dynamicParam != null) {
                                        addParamValueIndex(brackets, paramsValue.size() - 1);
                                    }
                                }
                            }
                            inEscape = false;
                        } else if ((c == '#' || c == '$') && nextPos < length && sql.charAt(nextPos) == '{') {
                            //placeholder
                            int j = i + 2;
                            // Spaces are allowed and trimmed before lookup, so #{ name } works;
                            // without a closing brace the '#' or '$' is copied as plain text.
                            while (j < length && (isValidCharPart(sql.charAt(j)) || sql.charAt(j) == ' ')) {
                                j++;
                            }
                            if ((j < length && sql.charAt(j) == '}') || (j == length && sql.charAt(j - 1) == '}')) {
                                ignoreChar = true;
                                String vname = sql.substring(i + 2, j);
                                // i lands on the '}', so the loop increment skips it.
                                i = j;
                                // The value's toString text goes straight into the SQL instead of
                                // through a placeholder, and a missing or null value writes
                                // nothing.
                                Object val = getParamValue(vname.trim(), paramContext);
                                if (val != null) {
                                    parsedSql.append(val.toString());
                                }
                            }
                        }
                    }
                }
            }
            //for all char
            if (!ignoreChar) {
                parsedSql.append(c);
            }
        }

        // A '[' with no matching ']' is rejected here, just as a stray ']' is rejected during the
        // scan.
        if (!brackets.isEmpty()) {
            throw new DynamicSQLSyntaxException("Brackets[ ] not full matches of the sql: " + sql);
        }

        //paramsValue
        List<Object> finalParamsValue = new ArrayList<>(paramsValue.size());
        // Values of removed sections are dropped here, so the array order matches the '?' marks
        // that remain in the SQL.
        for (ParamValue pv : paramsValue) {
            if (!pv.isDeleted()) {
                finalParamsValue.add(pv.getValue());
            }
        }

        PreparedSQL preparedSQL = new PreparedSQL(parsedSql.toString(),
                finalParamsValue.toArray(new Object[finalParamsValue.size()]));
        preparedSQL.setNamedParameterNames(namedParams.toArray(new String[namedParams.size()]));
        namedParams.clear();
        finalParamsValue.clear();
        paramsValue.clear();
        return preparedSQL;
    }

    /**
     * A value belongs to every enclosing bracket, so that removing an outer bracket removes its nested values too.
     */
    private static void addParamValueIndex(Deque<DynamicParam> brackets, int paramValIndex) {
        // The iteration covers the whole stack, so a value inside nested brackets is recorded by
        // each of them.
        for (DynamicParam bracket : brackets) {
            bracket.addParamValueIndex(paramValIndex);
        }
    }

    private static boolean isValidCharStart(char c) {
        return Character.isJavaIdentifierPart(c);
    }

    /**
     * Allowing dots lets a name carry a key.property path.
     */
    private static boolean isValidCharPart(char c) {
        return Character.isJavaIdentifierPart(c) || '.' == c;
    }

    /**
     * Only the part before the first dot is checked, first exactly and then ignoring case; a null
     * or empty map always gives false.
     */
    private static boolean hasParam(String paramName, Map<String, Object> paramsMap) {
        if (paramName == null || paramsMap == null || paramsMap.isEmpty()) {
            return false;
        }
        String key = paramName;
        if (paramName.indexOf('.') >= 0) {//key.property
            key = paramName.substring(0, paramName.indexOf('.'));
        }
        if (paramsMap.containsKey(key)) {
            return true;
        }

        //ignore case
        for (String k : paramsMap.keySet()) {
            if (key.equalsIgnoreCase(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any array, primitive or not, and any Iterable counts as several values; a Map is not
     * Iterable and stays a single value.
     */
    private static boolean isMultiValue(Object val) {
        return val != null && (val.getClass().isArray() || val instanceof Object[] || val instanceof Iterable
                || Iterable.class.isAssignableFrom(val.getClass()));
    }

    /**
     * Example: for "user.name" with a map {"USER": bean}, hasParam finds USER ignoring case;
     * mapActualKey finds no key "user.name", so the path is split and name is read from bean.
     */
    private static Object getParamValue(String key, final Map<String, Object> paramsMap) {
        //earlyexit
        if (!hasParam(key, paramsMap)) {
            return null;
        }
        //recovery the actual key name
        String theKey = mapActualKey(key, paramsMap);
        // The full key, dots included, is tried first, so a map key literally named "a.b" takes
        // priority over a path lookup.
        if (theKey != null) {
            return paramsMap.get(theKey);
        }
        // not a nested key.property expression
        if (key.indexOf('.') == -1) {
            return null;
        }
        String[] keys = key.split("\\.");
        Object val = paramsMap.get(mapActualKey(keys[0], paramsMap));
        if (val == null) {
            return null;
        }
        int i = 1;
        // The walk stops at the first null on the path and returns it.
        while (val != null && i < keys.length) {
            val = getNestedObjectValue(keys[i], val);
            i++;
        }
        return val;
    }

    /**
     * An exact match comes first; otherwise it returns the String.valueOf form of the first key
     * equal ignoring case, or null when none matches.
     */
    private static String mapActualKey(String key, Map<?, ?> map) {
        if (map.containsKey(key)) {
            return key;
        }
        for (Map.Entry<?, ?> kv : map.entrySet()) {
            if (key.equalsIgnoreCase(String.valueOf(kv.getKey()))) {
                return String.valueOf(kv.getKey());
            }
        }
        return null;
    }

    /**
     * For a plain object, each class from the runtime class up to but not including Object is
     * tried for getName, then isName, then a field called name, using declared members only;
     * setAccessible lets private members be read.
     */
    private static Object getNestedObjectValue(String key, Object obj) {
        if (key == null || obj == null) {
            return null;
        }
        // Map
        if (obj instanceof Map<?, ?>) {
            return ((Map<?, ?>) obj).get(mapActualKey(key, (Map<?, ?>) obj));
        }

        //get
        String getMethod = "get" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        // is
        String isMethod = "is" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        Method method = null;
        Class<?> targetClass = obj.getClass();

        // try getter, then is-getter, then field, walking up the class hierarchy
        while (targetClass != null && targetClass != Object.class) {
            try {
                method = targetClass.getDeclaredMethod(getMethod);
                method.setAccessible(true);
                return method.invoke(obj);
            } catch (Exception e) {
                try {
                    method = targetClass.getDeclaredMethod(isMethod);
                    method.setAccessible(true);
                    return method.invoke(obj);
                } catch (Exception e2) {
                    try {
                        Field field = targetClass.getDeclaredField(key);
                        field.setAccessible(true);
                        return field.get(obj);
                    } catch (Exception e1) {
                    }
                }
            }
            targetClass = targetClass.getSuperclass();
        }

        // Null when no class in the chain yields a value, either because no matching getter,
        // is-getter or field exists or because each access throws.
        return null;
    }

    /**
     * One open bracket: the output offsets of its span, the names written directly in it, and the
     * indexes of every value inside it, nested ones included.
     */
    static class DynamicParam {
        /**
         * Stays -1 until the bracket's '[' is seen.
         */
        private int startPos = -1;
        private int endPos = -1;
        private List<String> params;
        private List<Integer> paramsValIndex;

        public DynamicParam() {
            params = new ArrayList<>();
            paramsValIndex = new ArrayList<>();
        }

        public int getStartPosition() {
            return startPos;
        }

        public DynamicParam setStartPosition(int startPosIndex) {
            this.startPos = startPosIndex;
            return this;
        }

        public int getEndPosition() {
            return endPos;
        }

        public DynamicParam setEndPosition(int endPosIndex) {
            this.endPos = endPosIndex;
            return this;
        }

        public DynamicParam addParam(String paramName) {
            params.add(paramName);
            return this;
        }

        public DynamicParam addParamValueIndex(int paramValIndex) {
            paramsValIndex.add(paramValIndex);
            return this;
        }

        public List<String> getParams() {
            return params;
        }

        public List<Integer> getParamsValueIndex() {
            return paramsValIndex;
        }

        @Override
        public String toString() {
            return "Param(startPos=" + startPos + ", endPos=" + endPos + ", params=" + params + ", valueIndexs="
                    + paramsValIndex + ")";
        }
    }

    /**
     * One resolved value; the deleted flag removes it logically so that the indexes stored in
     * brackets stay valid.
     */
    static class ParamValue {
        private Object value;
        private boolean deleted = false;// default false

        public ParamValue() {
            super();
        }

        public ParamValue(Object val) {
            this.value = val;
        }

        public Object getValue() {
            return value;
        }

        public ParamValue setValue(Object value) {
            this.value = value;
            return this;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public ParamValue setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        @Override
        public String toString() {
            return "ParamValue [value=" + value + ", deleted=" + deleted + "]";
        }
    }
}
