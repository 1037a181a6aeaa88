/*
 * Reads device facts for messages from an Android Context: screen size, network kind and
 * ANDROID_ID. It also offers a normalize helper that filters names down to printable ASCII. Each
 * method queries the system again on every call and turns missing values into empty strings or
 * "none".
 */
package cocos.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public final class DeviceInfo {
    /**
     * 设备型号（只计算一次）
     */
    public static String model = "";
    /**
     * 厂商名称（只计算一次）
     */
    public static String manufacturer = "";

    /**
     * 去掉可打印 ASCII 以外的字符
     *
     * @param name 名称
     * @return 处理后的名称
     */
    public static String normalize(String name) {
        StringBuilder builder = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Keeps characters 0x20 through 0x7E, so "Pixel™ 7" becomes "Pixel 7"; tabs and
            // newlines are dropped too. name must not be null.
            if (c >= ' ' && c <= '~') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * 获取 ANDROID_ID，无上下文或无值时为空
     *
     * @param context 上下文（可为 null）
     * @return ANDROID_ID
     */
    public static String getAndroidID(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * 当前网络类型："wifi"、"mobile" 或 "none"
     *
     * @param context 上下文
     * @return 网络类型
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected network that is not Wi-Fi, Ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * 屏幕分辨率（像素），如 "1080x1920"
     *
     * @param context 上下文
     * @return 宽x高
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height follow the current orientation, for example 1080x1920 in portrait.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
