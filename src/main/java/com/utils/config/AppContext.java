package com.utils.config;

import com.google.protobuf.InvalidProtocolBufferException;
import com.utils.io.FileUtils;
import com.utils.log.Log;

import proto.Packet;
import proto.ReaderConfig;

/**
 * The book category tree: read from the data file bc.config (copied from the assets), replaced
 * by newer versions that the config center sends.
 */
public class AppContext implements ConfigCenterClient.ConfigUpdater {

    private static final String LOG_TAG = AppContext.class.getSimpleName();
    private static final String CONFIG_NAME = "BookCategoryConfig";
    private static final String FILE_NAME = "bc.config";
    private static final String DIR = "config";
    private static AppContext sInstance;

    private ReaderConfig.BookCategoryConfig mConfig;

    public static synchronized AppContext getInstance() {
        if (sInstance == null) {
            sInstance = new AppContext();
        }
        return sInstance;
    }

    public static void init() {
        getInstance();
    }

    private AppContext() {
        if (!FileUtils.exists(FILE_NAME, DIR)) {
            FileUtils.copyFromAssets(FILE_NAME, DIR);
        }
        byte[] data = FileUtils.readDataFile(FILE_NAME, DIR);
        try {
            mConfig = data == null ? ReaderConfig.BookCategoryConfig.getDefaultInstance()
                    : ReaderConfig.BookCategoryConfig.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            Log.printException(LOG_TAG, e);
            mConfig = ReaderConfig.BookCategoryConfig.getDefaultInstance();
        }
    }

    public synchronized ReaderConfig.BookCategoryConfig getBookCategoryConfig() {
        return mConfig;
    }

    public ReaderConfig.BookCategoryConfig getApi() {
        return getBookCategoryConfig();
    }

    @Override
    public String getConfigName() {
        return CONFIG_NAME;
    }

    @Override
    public synchronized int getConfigVersion() {
        return mConfig.getConfigversion();
    }

    @Override
    public synchronized void handleAction(Packet.Action action) {
        if (CONFIG_NAME.equals(action.getName()) && action.getVersion() > getConfigVersion()) {
            try {
                ReaderConfig.BookCategoryConfig config = ReaderConfig.BookCategoryConfig.parseFrom(action.getData());
                if (config.getCategoryconfigsCount() > 0) {
                    FileUtils.writeToDataFile(FILE_NAME, DIR, config.toByteArray());
                    mConfig = config;
                }
            } catch (InvalidProtocolBufferException e) {
                Log.printException(LOG_TAG, e);
            }
        }
    }

    @Override
    public boolean needUpdate() {
        return true;
    }
}
