/*
 * Collects analytics events into a queue and keeps a running play-time counter for one shared
 * manager. init checks the context, app ID and store ID, then restores the stored play time. It
 * compares the new identifiers with those saved in shared preferences; when they differ, it
 * reports the previous session and resets the cached user fields. It then saves the new values and
 * enqueues an init message. enqueue turns each message into JSON under EventQueue.queueLock and
 * hands a QueueFlushTask to the queue's executor. Each constructor starts a Timer that runs
 * PlayTimeTask every second.
 */
package cocos.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cocos.analytics.core.EventQueue;
import cocos.analytics.core.LocalStorage;
import cocos.analytics.core.QueueFlushTask;
import cocos.analytics.message.BaseMessage;
import cocos.analytics.message.ErrorMessage;
import cocos.analytics.message.InitMessage;
import cocos.analytics.util.AnalyticsInfo;
import sdk.analytics.session.api.SessionReporter;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 统计管理类
 */
public class AnalyticsManager {
    /**
     * Created in each constructor; enqueue silently drops messages while this or its pending
     * buffer is null.
     */
    public EventQueue eventQueue = null;//消息队列
    /**
     * Held weakly, so getContext returns null once the context has been garbage-collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * 当前用户游戏时长（单位：秒）
     */
    public long playTime = 0;
    /**
     * 是否正在游戏（与 timing 同时为 true 时才累计时长）
     */
    public boolean playing = false;
    /**
     * 开关，是否启动游戏时长记录
     */
    public boolean timing = false;

    /**
     * 单例使用的构造函数
     */
    public AnalyticsManager(byte marker) {
        // The timer starts with zero delay and ticks every 1000 ms, so playTime counts seconds;
        // each constructor call starts its own Timer thread.
        eventQueue = new EventQueue();
        TimerTask task = new PlayTimeTask(this);
        Timer timer = new Timer();
        timer.schedule(task, 0, 1000);
    }


    /**
     * 入队
     *
     * @param msg 消息
     */
    public final void enqueue(BaseMessage msg) {
        if (eventQueue == null) {
            return;
        }
        if (eventQueue.pending != null) {
            // toJson runs inside the lock on the caller's thread, so the common fields reflect
            // AnalyticsInfo at enqueue time, not at flush time.
            synchronized (EventQueue.queueLock) {
                eventQueue.pending.put(msg.toJson());
                // A new flush task is submitted for every enqueued message.
                eventQueue.executor.execute(new QueueFlushTask(eventQueue));
            }
        }
    }

    /**
     * 是否已经配置过（是否在初始化中被设置过）
     *
     * @return true/false
     */
    public final boolean isConfigured() {
        String storeID = AnalyticsInfo.storeID;
        // isEmpty covers null and "", and getTrimmedLength also rejects whitespace-only values
        // such as "  ".
        if (TextUtils.isEmpty(storeID) || TextUtils.getTrimmedLength(storeID) == 0) {
            return false;
        }
        // Also false when the context given to init has since been collected.
        return getContext() != null;
    }


    /**
     * 复用Context，新连接覆盖上一次连接
     *
     * @param context 上下文
     */
    public final void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public Context getContext() {
        if (this.contextRef == null) {
            return null;
        }
        return this.contextRef.get();
    }

    /**
     * 初始化
     *
     * @param context    上下文
     * @param appID      游戏唯一标识ID
     * @param store      渠道唯一标识ID
     * @param engine     引擎名称
     * @param callNumber 调用编号
     */
    public static synchronized void init(Context context, String appID, String store, String engine, String callNumber) {
        // Static and synchronized on the class, so concurrent init calls run one after another,
        // all acting on the holder's single instance.
        AnalyticsManager manager = AnalyticsHolder.instance;
        //复用Context，新连接覆盖上一次连接
        manager.setContext(context);
        //初始化合法性检查
        if (context == null) {
            // Each failed check enqueues an ErrorMessage and returns before play time, preferences
            // or AnalyticsInfo are touched.
            manager.enqueue(new ErrorMessage(manager.getContext(), "valid context is required"));
            return;
        }
        if (TextUtils.isEmpty(appID)) {
            manager.enqueue(new ErrorMessage(manager.getContext(), "valid appID is required"));
            return;
        }
        // appID only has to be non-empty, while the store must also hold a non-whitespace
        // character, the same rule isConfigured applies.
        if (TextUtils.isEmpty(store) || TextUtils.getTrimmedLength(store) == 0) {
            manager.enqueue(new ErrorMessage(manager.getContext(), "valid storeID is required"));
            return;
        }
        //读取本地保存的游戏时长
        int storedPlayTime = 0;
        // LocalStorage is loaded lazily under storageLock; if it is still not loaded, or has no
        // "playTime" entry, play time starts from 0.
        synchronized (EventQueue.storageLock) {
            if (!LocalStorage.isLoaded()) {
                LocalStorage.load();
            }
            if (LocalStorage.isLoaded()) {
                String value = LocalStorage.get("playTime");
                if (value != null) {
                    storedPlayTime = Integer.valueOf(value);
                }
            }
        }
        // Replaces whatever the timer counted in memory before init with the persisted value.
        manager.playTime = storedPlayTime;

        // These preferences keep the appID, storeID and callNumber from the last init, compared
        // below ignoring case.
        SharedPreferences preferences = context.getSharedPreferences("cocos_analytics_shared", Context.MODE_PRIVATE);
        String currentCallNumber = preferences.getString("callNumber", "");
        String currentStore = preferences.getString("storeID", "");
        String currentApp = preferences.getString("appID", "");


        // A change counts only where a previous value was saved, so on first run all three are
        // empty and the block is skipped. Example: saved "A1" vs new "a1" matches; saved "A1" vs
        // new "B2" triggers the reset.
        if (currentApp.length() > 0 && !currentApp.equalsIgnoreCase(appID) ||
                (currentStore.length() > 0 && !currentStore.equalsIgnoreCase(store)) ||
                ((currentCallNumber.length() > 0 && !currentCallNumber.equalsIgnoreCase(callNumber)))
        ) {
            String currentUID = preferences.getString("uid", "");

            // The previous session is reported only with a saved uid and positive play time;
            // AnalyticsInfo is first set to the old identifiers so the report carries them.
            if (currentUID.length() > 0 && manager.playTime > 0) {
                AnalyticsInfo.appID = currentApp;
                AnalyticsInfo.storeID = currentStore;
                AnalyticsInfo.callNumber = currentCallNumber;
                SessionReporter.reportPreviousSession();
            }
            //重置用户id缓存
            AnalyticsInfo.userID = "";
            //重置用户年龄缓存
            AnalyticsInfo.age = "0";
            //重置用户性别缓存
            AnalyticsInfo.sex = "0";
        }
        // Each key uses its own editor and a synchronous commit, so the new identifiers are on
        // disk before init returns.
        preferences.edit().putString("appID", appID).commit();
        preferences.edit().putString("storeID", store).commit();
        preferences.edit().putString("callNumber", callNumber).commit();

        // AnalyticsInfo is updated only after the comparison, so the previous-session report above
        // still saw the old values.
        AnalyticsInfo.callNumber = callNumber;
        AnalyticsInfo.storeID = store;
        AnalyticsInfo.appID = appID;
        AnalyticsInfo.engine = engine;

        // Because enqueue serializes immediately, the init event already carries the new
        // identifiers and engine.
        manager.enqueue(new InitMessage(context));
    }

    /**
     * 记录错误日志
     *
     * @param message 错误消息
     */
    public void reportError(String message) {
        // Uses the current weak context, which is null if init never ran or the context was
        // collected.
        enqueue(new ErrorMessage(getContext(), message));
    }

    /**
     * 构造函数
     */
    public AnalyticsManager() {
        //创建消息队列
        eventQueue = new EventQueue();
        //定时器
        TimerTask task = new PlayTimeTask(this);
        // Same setup as the byte constructor used by AnalyticsHolder; a manager created this way
        // gets its own queue and timer, separate from the shared instance.
        Timer timer = new Timer();
        //每秒执行1次
        timer.schedule(task, 0, 1000);
    }
}
