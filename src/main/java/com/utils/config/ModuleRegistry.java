package com.utils.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The config modules with their versions, listed by the net info screen; refresh asks the config
 * center for newer versions.
 */
public class ModuleRegistry extends ConfigUpdater {

    private static ModuleRegistry sInstance;

    public static ModuleRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleRegistry();
        }
        return sInstance;
    }

    public List<ModuleInfo> getModules() {
        List<ModuleInfo> modules = new ArrayList<ModuleInfo>();
        modules.add(UrlConfigManager.getInstance());
        return modules;
    }

    public void refresh() {
        ConfigCenterClient.getInstance().asyncUpdateConfig();
    }
}
