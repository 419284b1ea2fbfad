package com.amap.location.support.storage;

/**
 * A named string store. Puts are kept in memory until save() writes them out.
 */
public interface KeyValueStorer {
    String getString(String key, String defaultValue);

    void putString(String key, String value);

    void save();
}
