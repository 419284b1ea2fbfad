/*
 * Gives each storage name a key-value store over the app's private SharedPreferences file of that
 * name. Each store holds one editor: putString only stages a value in it, and save() applies all
 * staged values, so getString returns a staged value only after save().
 */
package com.amap.location.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.amap.location.support.storage.KeyValueStorer;
import com.amap.location.support.storage.KeyValueStorerManager;

/**
 * Stores each name in the app's SharedPreferences file of that name.
 */
public class KeyValueStorerManagerImpl implements KeyValueStorerManager {
    @Override
    public KeyValueStorer create(String name) {
        // Each call builds a new SpStorer with its own editor, even for a name already created.
        return new SpStorer(ContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static class SpStorer implements KeyValueStorer {
        public final SharedPreferences preferences;
        public final SharedPreferences.Editor editor;

        public SpStorer(SharedPreferences preferences) {
            this.preferences = preferences;
            this.editor = preferences.edit();
        }

        @Override
        public String getString(String key, String defaultValue) {
            return preferences.getString(key, defaultValue);
        }

        @Override
        public synchronized void putString(String key, String value) {
            editor.putString(key, value);
        }

        @Override
        public synchronized void save() {
            editor.apply();
        }
    }
}
