/*
 * Marks SDK initialization: the common fields plus eventID "init" and eventTag "successed".
 */
package cocos.analytics.message;

import android.content.Context;

import cocos.analytics.AnalyticsHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化信息消息
 */
public final class InitMessage extends BaseMessage {
    @Override
    public final JSONObject toJson() {
        JSONObject object = buildCommonJson();
        try {
            // Enqueued at the end of AnalyticsManager.init, once AnalyticsInfo holds the new
            // identifiers.
            object.put("eventTag", "successed");
            object.put("eventID", "init");
        } catch (JSONException e) {
            AnalyticsHolder.instance.reportError(e.getMessage());
        }
        return object;
    }

    /**
     * 初始化信息
     *
     * @param context 上下文
     */
    public InitMessage(Context context) {
        super(context);
    }
}
