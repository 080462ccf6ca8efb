/*
 * Replaces each prefix-key-suffix placeholder in a string with its value from Properties or a Map
 * in one left-to-right pass; substituted values are not scanned again, and unknown keys are left
 * as written.
 */
package com.obrifen.jdbc.util;

import java.util.Map;
import java.util.Properties;

/**
 * 占位符替换工具，如：${key}，未知的占位符保持原样
 */
public class PropertyPlaceholderHelper {

    private final String placeholderPrefix;

    private final String placeholderSuffix;

    public PropertyPlaceholderHelper(String placeholderPrefix, String placeholderSuffix) {
        Assert.notEmpty(placeholderPrefix, "'placeholderPrefix' must not be empty");
        Assert.notEmpty(placeholderSuffix, "'placeholderSuffix' must not be empty");
        this.placeholderPrefix = placeholderPrefix;
        this.placeholderSuffix = placeholderSuffix;
    }

    public String replacePlaceholders(String value, Properties properties) {
        Assert.notNull(properties, "'properties' must not be null");
        // value must not be null.
        StringBuilder result = new StringBuilder(value.length());
        int from = 0;
        int start;
        // Example with ${ and }: "a ${x} b ${y}" with x=1 and no y gives "a 1 b ${y}"; any text
        // from an unterminated prefix onward is appended unchanged after the loop.
        while ((start = value.indexOf(placeholderPrefix, from)) != -1) {
            int end = value.indexOf(placeholderSuffix, start + placeholderPrefix.length());
            if (end == -1) {
                break;
            }
            String key = value.substring(start + placeholderPrefix.length(), end).trim();
            // get returns non-String values stored with put, while getProperty also consults
            // defaults; both yield null for a missing key.
            Object replacement = properties.containsKey(key) ? properties.get(key) : properties.getProperty(key);
            result.append(value, from, start);
            if (replacement == null) {
                result.append(value, start, end + placeholderSuffix.length());
            } else {
                result.append(String.valueOf(replacement));
            }
            from = end + placeholderSuffix.length();
        }
        return result.append(value.substring(from)).toString();
    }

    public String replacePlaceholders(String value, Map<String, ?> values) {
        Assert.notNull(values, "'values' must not be null");
        Properties properties = new Properties();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Properties is a Hashtable, which rejects null keys and values, so such entries are
            // skipped and their placeholders stay as written.
            if (entry.getKey() != null && entry.getValue() != null) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        return replacePlaceholders(value, properties);
    }

}
