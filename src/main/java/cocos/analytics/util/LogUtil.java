/*
 * Logs exceptions at error level under one tag; a null message is logged as the text "null".
 */
package cocos.analytics.util;

import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtil {
    /**
     * 日志标签
     */
    public static final String TAG = "Analytics";

    /**
     * 记录异常
     *
     * @param e 异常
     */
    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
