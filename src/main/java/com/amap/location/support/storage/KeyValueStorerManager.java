package com.amap.location.support.storage;

/**
 * Opens named stores. The same name always reaches the same stored data.
 */
public interface KeyValueStorerManager {
    KeyValueStorer create(String name);
}
