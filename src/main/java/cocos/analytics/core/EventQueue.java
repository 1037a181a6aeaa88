package cocos.analytics.core;

import org.json.JSONArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息队列（待发送的事件 JSON 与发送线程）
 */
public final class EventQueue {
    /**
     * 队列锁
     */
    public static final Object queueLock = new Object();
    /**
     * 本地存储锁
     */
    public static final Object storageLock = new Object();
    /**
     * 待发送的事件，按入队顺序
     */
    public JSONArray pending = new JSONArray();
    /**
     * 依次执行发送任务的单线程执行器
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
}
