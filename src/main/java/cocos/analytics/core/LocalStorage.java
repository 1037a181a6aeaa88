/*
 * Keeps a small string key-value store in the app's files directory, backed by a Properties file.
 * load finds the file through AnalyticsHolder.instance's context and sets file and values
 * together, so isLoaded is true only after a successful load. get and put then work on the
 * in-memory Properties, and put rewrites the whole file on every call, so callers check isLoaded
 * first, as QueueFlushTask does under EventQueue.storageLock.
 */
package cocos.analytics.core;

import android.content.Context;

import cocos.analytics.AnalyticsHolder;
import cocos.analytics.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 本地存储（应用 files 目录下的小文件，键值均为字符串）
 */
public final class LocalStorage {
    /**
     * 存储文件，未加载时为 null
     */
    public static File file = null;
    /**
     * 已读取的值，未加载时为 null
     */
    public static Properties values = null;

    /**
     * 是否已加载
     *
     * @return true/false
     */
    public static boolean isLoaded() {
        return values != null;
    }

    /**
     * 从统计管理类的上下文所在应用读取存储文件；无上下文时不加载，文件不存在时为空
     */
    public static void load() {
        Context context = AnalyticsHolder.instance.getContext();
        if (context == null) {
            return;
        }
        File source = new File(context.getFilesDir(), "analytics_storage.properties");
        Properties loaded = new Properties();
        // A missing file is not an error: the store loads empty and the first put creates the
        // file.
        if (source.exists()) {
            try (InputStream in = new FileInputStream(source)) {
                loaded.load(in);
            } catch (IOException e) {
                LogUtil.logException(e);
                // On a read failure neither field is assigned, so isLoaded keeps its previous
                // answer.
                return;
            }
        }
        file = source;
        values = loaded;
    }

    /**
     * 读取值
     *
     * @param key 键
     * @return 值，不存在时为 null
     */
    public static String get(String key) {
        return values.getProperty(key);
    }

    /**
     * 写入值并保存到文件
     *
     * @param key   键
     * @param value 值
     */
    public static void put(String key, String value) {
        values.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            LogUtil.logException(e);
        }
    }
}
