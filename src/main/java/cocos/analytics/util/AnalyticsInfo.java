/*
 * Holds the identifiers read into each analytics message as static mutable fields, and creates
 * message and install IDs. getMsgID makes a random UUID and records it in lastMsgID, so each
 * message can name the one made before it. getUniqueID keeps one UUID per install in
 * SharedPreferences, and getMacID reads the Wi-Fi MAC address when the permission allows.
 */
package cocos.analytics.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.util.UUID;

/**
 * 统计公共信息（初始化写入，每条消息读取）
 */
public final class AnalyticsInfo {
    /**
     * 游戏唯一标识ID
     */
    public static String appID = "";
    /**
     * 渠道唯一标识ID
     */
    public static String storeID = "";
    /**
     * 引擎名称
     */
    public static String engine = "";
    /**
     * 调用编号
     */
    public static String callNumber = "";
    /**
     * 用户ID
     */
    public static String userID = "";
    /**
     * 渠道ID
     */
    public static String channelID = "";
    /**
     * 上一条消息的ID
     */
    public static String lastMsgID = "";
    /**
     * 用户年龄
     */
    public static String age = "0";
    /**
     * 用户性别
     */
    public static String sex = "0";
    /**
     * 应用版本号，-1 表示尚未读取
     */
    public static int appVersionCode = -1;

    /**
     * 生成新的消息ID，并记为上一条消息ID
     *
     * @param context 上下文（可为 null）
     * @return 消息ID
     */
    public static String getMsgID(Context context) {
        lastMsgID = UUID.randomUUID().toString();
        return lastMsgID;
    }

    /**
     * 获取本次安装的唯一ID，首次使用时生成并保存
     *
     * @param context 上下文
     * @return 唯一ID
     */
    public static String getUniqueID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cocos_analytics_shared", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", "");
        // An empty string is the getString default here, so it means that no ID has been stored
        // yet.
        if (uid.length() == 0) {
            uid = UUID.randomUUID().toString();
            // commit writes synchronously, so the ID is on disk before it is returned; it survives
            // restarts but not cleared app data.
            preferences.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    /**
     * 获取 Wi-Fi MAC 地址，无 ACCESS_WIFI_STATE 权限时为空
     *
     * @param context 上下文
     * @return MAC 地址
     */
    public static String getMacID(Context context) {
        if (!PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return "";
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifi.getConnectionInfo().getMacAddress();
        // getMacAddress may give null; callers always get a string, which is empty in that case.
        return mac == null ? "" : mac;
    }
}
