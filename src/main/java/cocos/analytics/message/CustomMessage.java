package cocos.analytics.message;

import android.content.Context;

import cocos.analytics.AnalyticsHolder;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义 JSON 事件构造
 */
public final class CustomMessage extends BaseMessage {
    /**
     * 自定义数据
     */
    public JSONObject customJson = null;
    /**
     * 事件ID
     */
    public String eventID = "";

    @Override
    public final JSONObject toJson() {
        JSONObject object = buildCommonJson();
        try {
            object.put("eventID", eventID);
            // Custom keys are copied after the common fields, so a custom key with the same name
            // overwrites the common value. A null customJson sends only the common fields and
            // eventID.
            if (customJson != null) {
                Iterator<String> keys = customJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    object.put(key, customJson.get(key));
                }
            }
        } catch (JSONException e) {
            AnalyticsHolder.instance.reportError(e.getMessage());
        }
        return object;
    }

    /**
     * 自定义事件
     *
     * @param context 上下文
     */
    public CustomMessage(Context context, String eventID, JSONObject customJson) {
        super(context);
        this.eventID = eventID;
        this.customJson = customJson;
    }
}
