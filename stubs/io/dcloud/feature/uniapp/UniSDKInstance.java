// Stand-in for the uni-app host's page instance (io.dcloud.unimp is not served): the page's context,
// and global events handed to the listener that the host registered.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> globalEventListener;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> globalEventListener) {
        this.context = context;
        this.globalEventListener = globalEventListener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEventListener.accept(eventName, params);
    }
}
