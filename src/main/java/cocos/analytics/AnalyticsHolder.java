package cocos.analytics;

/**
 * 统计管理类单例持有者
 */
public final class AnalyticsHolder {
    /**
     * 单例
     */
    public static final AnalyticsManager instance = new AnalyticsManager((byte) 0);
}
