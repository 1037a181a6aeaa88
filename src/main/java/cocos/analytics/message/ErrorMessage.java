/*
 * Builds a reduced error event without buildCommonJson. It carries only message IDs, time, the
 * Android ID and the error text, which is nested under eventValue with eventID "error".
 * AnalyticsManager enqueues it for failed init checks and for reportError.
 */
package cocos.analytics.message;

import android.content.Context;

import cocos.analytics.util.AnalyticsInfo;
import cocos.analytics.util.DeviceInfo;
import cocos.analytics.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计服务内发生的错误异常日志
 */
public final class ErrorMessage extends BaseMessage {
    /**
     * 错误信息
     */
    public String message = "";

    @Override
    public final JSONObject toJson() {
        // Wrapping gives eventValue the shape {"message": text}; with a null message, put removes
        // the key and leaves an empty object.
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
        } catch (JSONException e) {
            LogUtil.logException(e);
        }

        JSONObject object = new JSONObject();
        try {
            object.put("lastMsgID", AnalyticsInfo.lastMsgID);
            // Reads the shared static context, i.e. that of the most recently constructed message.
            object.put("msgID", AnalyticsInfo.getMsgID(contextRef.get()));
            object.put("chargeTime", System.currentTimeMillis() / 1000);
            object.put("androidID", DeviceInfo.getAndroidID(contextRef.get()));
            object.put("eventTag", "successed");
            object.put("eventID", "error");
            object.put("eventValue", json);
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        return object;
    }

    /**
     * 错误日志构造函数
     *
     * @param context 上下文
     */
    public ErrorMessage(Context context, String message) {
        super(context);
        this.message = message;
    }
}
