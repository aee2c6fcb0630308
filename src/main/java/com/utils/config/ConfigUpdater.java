package com.utils.config;

/**
 * Module view of a config that the config center updates: its name and version for the net
 * info screen, and whether it takes part in updates.
 */
public class ConfigUpdater {

    public interface ModuleInfo extends ConfigCenterClient.ConfigUpdater {
        String getModuleName();

        int getVersion();

        boolean isEnabled();

        default String getName() {
            return getModuleName();
        }

        @Override
        default String getConfigName() {
            return getModuleName();
        }

        @Override
        default int getConfigVersion() {
            return getVersion();
        }

        @Override
        default boolean needUpdate() {
            return isEnabled();
        }
    }
}
