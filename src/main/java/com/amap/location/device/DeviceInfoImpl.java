/*
 * Supplies device and app identifiers for IDeviceInfo: hardware fields come from android.os.Build,
 * app details from AppInfoHelper, and adiu, oaid and tid are kept encoded in one shared key-value
 * store named "sp_common". The MAC, diu, imsi and serial getters return fixed empty or zero
 * values. The store accessors swallow exceptions, so callers get "" or nothing instead of an
 * error, and the tid getter also depends on the ConfigFlags passed in.
 */
package com.amap.location.device;

import android.os.Build;

import com.amap.location.support.AmapContext;
import com.amap.location.support.device.IDeviceInfo;
import com.amap.location.support.storage.KeyValueStorer;
import com.amap.location.support.util.SecurityUtils;
import com.amap.location.support.util.TextUtils;

public class DeviceInfoImpl implements IDeviceInfo {
    public ConfigFlags config;
    /**
     * Static and created on first use, so every instance shares one store.
     */
    public static KeyValueStorer storer;

    public DeviceInfoImpl(ConfigFlags config) {
        // A null config falls back to defaults, where tidEnabled is true.
        if (config == null) {
            config = new ConfigFlags();
        }
        this.config = config;
    }

    public static KeyValueStorer getStorer() {
        if (storer == null) {
            storer = AmapContext.getKeyValueStorerManager().create("sp_common");
        }
        return storer;
    }

    @Override
    public String getAdiu() {
        try {
            // Any exception from the store or from decoding yields the empty string below.
            return SecurityUtils.decode(getStorer().getString("adiu", null));
        } catch (Exception ignored) {

        }
        return "";
    }

    @Override
    public String[] getAppInfo() {
        return AppInfoHelper.loadAppInfo();
    }

    @Override
    public String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    @Override
    public long getDeviceMacLong() {
        return 0L;
    }

    @Override
    public String getDeviceMacString() {
        return "";
    }

    @Override
    public String getDeviceMode() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    @Override
    public String getDiu() {
        return "";
    }

    @Override
    public String getImsi() {
        return "";
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    @Override
    public String getOaid() {
        try {
            return SecurityUtils.decode(getStorer().getString("oaid", null));
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public String getPackageName() {
        try {
            return ContextHolder.getContext().getPackageName();
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public String getSerialNum() {
        return "";
    }

    @Override
    public int getSystemVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public String getSystemVersionString() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getTid() {
        // With tid turned off the stored value is neither read nor decoded.
        if (!config.tidEnabled) {
            return "";
        }
        try {
            return SecurityUtils.decode(getStorer().getString("tid", null));
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void setAdiu(String adiu) {
        // Input that TextUtils.isEmpty accepts returns before the store is touched, so this setter
        // never clears a saved value.
        if (TextUtils.isEmpty(adiu)) {
            return;
        }
        try {
            // Stored in encoded form, matching getAdiu which passes it through
            // SecurityUtils.decode; save() follows each put to persist it.
            getStorer().putString("adiu", SecurityUtils.encode(adiu));
            getStorer().save();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setOaid(String oaid) {
        if (TextUtils.isEmpty(oaid)) {
            return;
        }
        try {
            getStorer().putString("oaid", SecurityUtils.encode(oaid));
            getStorer().save();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setTid(String tid) {
        if (TextUtils.isEmpty(tid)) {
            return;
        }
        try {
            getStorer().putString("tid", SecurityUtils.encode(tid));
            getStorer().save();
        } catch (Exception ignored) {
        }
    }

    public static class ConfigFlags {
        /**
         * tidEnabled gates only getTid; setTid writes whatever its value.
         */
        public boolean tidEnabled = true;
        public boolean fallbackEnabled = false;
    }
}
