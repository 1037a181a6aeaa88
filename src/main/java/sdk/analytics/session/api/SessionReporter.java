/*
 * Sends a "session" event that carries the accumulated playTime through AnalyticsManager.enqueue,
 * then sets the counter to zero. The message is built while AnalyticsInfo still holds the old
 * identifiers, so callers must run this before changing them;
 * changedIdentifiersReportPreviousSessionOnce expects appA's IDs on the event.
 */
package sdk.analytics.session.api;

import cocos.analytics.AnalyticsHolder;
import cocos.analytics.AnalyticsManager;
import cocos.analytics.message.CustomMessage;
import cocos.analytics.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上一次会话（上一组标识）的游戏时长上报
 */
public final class SessionReporter {
    /**
     * 以当前 AnalyticsInfo 中的标识上报游戏时长，然后时长从 0 重新计算
     */
    public static void reportPreviousSession() {
        AnalyticsManager manager = AnalyticsHolder.instance;
        JSONObject json = new JSONObject();
        try {
            json.put("eventTag", "successed");
            json.put("eventValue", new JSONObject().put("playTime", manager.playTime));
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        manager.enqueue(new CustomMessage(manager.getContext(), "session", json));
        manager.playTime = 0;
    }
}
