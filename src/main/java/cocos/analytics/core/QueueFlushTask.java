/*
 * Flushes the pending events of one EventQueue to the collection server in a single POST. run
 * first saves AnalyticsHolder.instance.playTime to LocalStorage when it is loaded. It then takes
 * the whole pending array under queueLock and sends it outside the lock, so enqueuing never waits
 * on network I/O. A failed send puts the batch back ahead of anything enqueued meanwhile.
 */
package cocos.analytics.core;

import cocos.analytics.AnalyticsHolder;
import cocos.analytics.util.LogUtil;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 发送任务：把队列中的全部事件作为一个 JSON 数组发送到收集服务器
 */
public final class QueueFlushTask implements Runnable {
    /**
     * 要发送的消息队列
     */
    public EventQueue eventQueue;

    @Override
    public final void run() {
        synchronized (EventQueue.storageLock) {
            if (LocalStorage.isLoaded()) {
                LocalStorage.put("playTime", String.valueOf(AnalyticsHolder.instance.playTime));
            }
        }
        JSONArray batch;
        synchronized (EventQueue.queueLock) {
            // Swapping in a new array, rather than clearing the old one, leaves the old array to
            // this task alone.
            batch = eventQueue.pending;
            eventQueue.pending = new JSONArray();
        }
        if (batch.length() == 0) {
            return;
        }
        try {
            send(batch);
        } catch (IOException e) {
            LogUtil.logException(e);
            // 发送失败：这批事件放回队首，下次发送时按原顺序重发
            synchronized (EventQueue.queueLock) {
                for (int i = 0; i < eventQueue.pending.length(); i++) {
                    // Example: batch [a, b] failed while [c] was enqueued; c is appended to the
                    // batch, giving [a, b, c].
                    batch.put(eventQueue.pending.opt(i));
                }
                eventQueue.pending = batch;
            }
        }
    }

    private static void send(JSONArray batch) throws IOException {
        // 收集地址是系统属性 analytics.url，每次发送时读取
        URL url = new URL(System.getProperty("analytics.url", "http://localhost:8686/"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any answer outside 200–299, such as 500, becomes an IOException, so run requeues the
            // batch.
            if (code < 200 || code > 299) {
                throw new IOException("collection server answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 发送任务构造函数
     *
     * @param eventQueue 消息队列
     */
    public QueueFlushTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }
}
