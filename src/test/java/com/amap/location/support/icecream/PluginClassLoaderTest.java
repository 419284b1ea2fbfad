/*
 * Checks how a plugin loader resolves a named plugin's main class from entries stored in the cloud
 * manager's shared preferences. The test writes a small file and stores a JSON entry under a key
 * built from the plugin name and version. It expects getPluginLoader to return an instance of the
 * named class only when the entry's version, checksum, path and class all fit. Every mismatch
 * gives null.
 */
package com.amap.location.support.icecream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.amap.location.device.ContextHolder;
import com.amap.location.gnss.algo.GnssAlgoAdapter;
import com.amap.location.support.cloud.PluginCloudManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginClassLoaderTest {
    /**
     * Stores the entry as a JSON string under key in the preferences file the cloud manager reads;
     * commit writes synchronously, so a loader built right after sees it.
     */
    private static void putEntry(Application app, String key, JSONObject entry) {
        app.getSharedPreferences(PluginCloudManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, entry.toString()).commit();
    }

    @Test
    public void loadsTheClassTheCloudListNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        File plugin = new File(app.getFilesDir(), "algo.apk");
        // The entry points at this three-byte file; the case with md5 "00" fails, so the stored
        // md5 and these bytes have to go together.
        Files.write(plugin.toPath(), new byte[]{1, 2, 3});
        JSONObject entry = new JSONObject().put("name", "algo").put("t", "2").put("path", plugin.getPath())
                .put("md5", "5289df737df57326fcdd22597afb1fac").put("main", GnssAlgoAdapter.class.getName());
        // Keys follow list_<name>_<version>, here name algo and version 2, which also matches the
        // entry's t.
        putEntry(app, "list_algo_2", entry);
        assertTrue(new PluginClassLoader("algo").getPluginLoader("2") instanceof GnssAlgoAdapter);

        // No entry for the version, an entry of another version, a wrong checksum, a missing
        // file and an unknown class all give null.
        assertNull(new PluginClassLoader("algo").getPluginLoader("3"));
        // Each variant copies the entry through its string, so its edits leave the original
        // untouched; here the key says 4 but t says 5, so version 4 finds no match.
        putEntry(app, "list_algo_4", new JSONObject(entry.toString()).put("t", "5"));
        assertNull(new PluginClassLoader("algo").getPluginLoader("4"));
        putEntry(app, "list_algo_6", new JSONObject(entry.toString()).put("t", "6").put("md5", "00"));
        assertNull(new PluginClassLoader("algo").getPluginLoader("6"));
        putEntry(app, "list_algo_7", new JSONObject(entry.toString()).put("t", "7").put("path", plugin.getPath() + ".gone"));
        assertNull(new PluginClassLoader("algo").getPluginLoader("7"));
        putEntry(app, "list_algo_8", new JSONObject(entry.toString()).put("t", "8").put("main", "x.NoSuchPlugin"));
        assertNull(new PluginClassLoader("algo").getPluginLoader("8"));
    }
}
