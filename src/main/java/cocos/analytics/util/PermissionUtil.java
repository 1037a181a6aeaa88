/*
 * Answers whether a permission is granted; checkCallingOrSelfPermission checks the caller during
 * an incoming IPC call and this app itself otherwise.
 */
package cocos.analytics.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限工具
 */
public final class PermissionUtil {
    /**
     * 应用是否已获得该权限
     *
     * @param context    上下文
     * @param permission 权限名
     * @return true/false
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
