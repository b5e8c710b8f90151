package com.ralvalor.jar.forcallprovider;

import android.content.Context;
import android.net.Uri;

/**
 * 多芯片服务的ContentProvider地址。
 */
public class ForCallProvider {
    /**
     * Authority of the multichip service's content provider.
     */
    public static final String AUTHORITY = "com.ralvalor.multichip.ForCallProvider";

    /**
     * The provider's content Uri, or null when no installed app provides the authority.
     */
    public static Uri getGetProxyProviderUri(Context context) {
        // Checking resolution first gives callers null when no service is installed, rather than a
        // Uri that fails on use.
        if (context.getPackageManager().resolveContentProvider(AUTHORITY, 0) == null) {
            return null;
        }
        return Uri.parse("content://" + AUTHORITY);
    }

    private ForCallProvider() {
    }
}
