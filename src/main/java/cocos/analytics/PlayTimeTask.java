/*
 * Adds one second to the manager's playTime on each timer tick, only while both timing and playing
 * are true.
 */
package cocos.analytics;

import java.util.TimerTask;

/**
 * 游戏时长定时计时器（每秒增加1秒）
 */
public final class PlayTimeTask extends TimerTask {
    public AnalyticsManager manager;

    @Override
    public final void run() {
        if (manager.timing && manager.playing) {
            manager.playTime++;
        }
    }

    public PlayTimeTask(AnalyticsManager manager) {
        this.manager = manager;
    }
}
