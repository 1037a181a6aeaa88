/*
 * Base for analytics messages, providing buildCommonJson, which gathers identifier, device, app
 * and user fields used by the init and custom events. Each constructor replaces a static weak
 * context that all later JSON building reads. So the most recently constructed message decides
 * which context is used. Subclasses implement toJson, either starting from the common object and
 * adding event fields or building their own.
 */
package cocos.analytics.message;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import cocos.analytics.AnalyticsHolder;
import cocos.analytics.util.AnalyticsInfo;
import cocos.analytics.util.DeviceInfo;
import cocos.analytics.util.LogUtil;
import cocos.analytics.util.PermissionUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息抽象基类
 */
public abstract class BaseMessage {

    /**
     * Static and shared: every message constructor overwrites it, so buildCommonJson reads
     * whichever context was passed last; enqueue serializes right after construction, so these
     * normally coincide.
     */
    public static WeakReference<Context> contextRef;

    /**
     * 构建每次消息必备的通用JSON数据
     *
     * @return JSONObject
     */
    public static JSONObject buildCommonJson() {
        JSONObject object = new JSONObject();
        // A JSONException stops the remaining puts, and the partly filled object is still returned
        // after the error is reported through the manager.
        try {
            object.put("lastMsgID", AnalyticsInfo.lastMsgID);
            object.put("msgID", AnalyticsInfo.getMsgID(contextRef.get()));
            object.put("packageName", contextRef.get().getPackageName());
            object.put("uniqueID", AnalyticsInfo.getUniqueID(contextRef.get()));
            // The device ID is read only when READ_PHONE_STATE is granted; exceptions are logged
            // and null becomes "", so the key always gets a string.
            String imei = "";
            try {
                Context context = contextRef.get();
                if (PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
            if (imei == null) {
                imei = "";
            }
            object.put("IMEI", imei);
            object.put("appID", AnalyticsInfo.appID);
            object.put("userID", AnalyticsInfo.userID);
            object.put("channelID", AnalyticsInfo.channelID);
            object.put("versionCode", "v2");
            object.put("platform", "android");
            object.put("engine", AnalyticsInfo.engine);
            // Whole seconds by integer division, e.g. 12345 ms becomes 12.
            object.put("chargeTime", System.currentTimeMillis() / 1000);
            object.put("macID", AnalyticsInfo.getMacID(contextRef.get()));
            // The subscriber ID is sent under the "imeiID" key; without permission, on
            // RuntimeException, or when null, it is "".
            String IMSI = "";
            try {
                Context context = contextRef.get();
                if (PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    IMSI = telephonyManager.getSubscriberId();
                    if (IMSI == null) {
                        IMSI = "";
                    }
                }
            } catch (RuntimeException e) {
                IMSI = "";
            }
            object.put("imeiID", IMSI);
            object.put("idfaID", "");
            object.put("idfvID", "");
            object.put("androidID", DeviceInfo.getAndroidID(contextRef.get()));
            object.put("AdvertisingID", "");

            object.put("callNumber", AnalyticsInfo.callNumber);

            //无上下文时版本号为 -1
            Context versionContext = contextRef.get();
            // The version code is looked up once and cached in AnalyticsInfo.appVersionCode, with
            // -1 meaning not yet read; a failed lookup leaves -1, so the next message retries.
            int appVersion = -1;
            if (versionContext != null) {
                if (AnalyticsInfo.appVersionCode == -1) {
                    try {
                        AnalyticsInfo.appVersionCode = versionContext.getPackageManager().getPackageInfo(versionContext.getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                }
                appVersion = AnalyticsInfo.appVersionCode;
            }
            object.put("appVersion", appVersion);

            String osVersion = Build.VERSION.RELEASE;
            if (osVersion == null) {
                osVersion = "";
            }
            object.put("osVersion", osVersion);

            String model = Build.MODEL;
            //防止多次计算设备型号
            if (DeviceInfo.model.equals("")) {
                if (model == null)
                    model = "";
                DeviceInfo.model = DeviceInfo.normalize(model).trim();
            }
            object.put("model", DeviceInfo.model);

            String language = Locale.getDefault().getLanguage();
            object.put("language", language == null ? "" : language);

            object.put("network", DeviceInfo.getNetworkType(contextRef.get()));

            //防止多次计算厂商名称
            if (DeviceInfo.manufacturer.equals("")) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer == null) manufacturer = "";
                DeviceInfo.manufacturer = DeviceInfo.normalize(manufacturer).trim();
            }
            object.put("manufacturer", DeviceInfo.manufacturer);
            object.put("resolution", DeviceInfo.getResolution(contextRef.get()));
            // storeID comes from init, which also resets age and sex to "0" when the identifiers
            // change.
            object.put("store", AnalyticsInfo.storeID);
            object.put("age", AnalyticsInfo.age);
            object.put("sex", AnalyticsInfo.sex);
        } catch (JSONException e) {
            AnalyticsHolder.instance.reportError(e.getMessage());
        }
        return object;
    }

    /**
     * 构建消息的JSON数据
     *
     * @return JSONObject
     */
    public abstract JSONObject toJson();

    /**
     * 客户端统计事件日志构造函数
     *
     * @param context 上下文
     */
    public BaseMessage(Context context) {
        // Overwrites the shared static reference, changing the context for every message
        // serialized afterward.
        BaseMessage.contextRef = new WeakReference<>(context);
    }
}
