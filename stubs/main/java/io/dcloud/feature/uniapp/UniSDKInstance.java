// Stand-in for the uni-app runtime, which no registry serves: the page instance that a module
// reaches through mUniSDKInstance.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class UniSDKInstance {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final Context context;
    private final String instanceId = String.valueOf(COUNT.incrementAndGet());
    private final BiConsumer<String, Map<String, Object>> eventListener;

    /** eventListener gets each global event, as the host hands it on to the pages. */
    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> eventListener) {
        this.context = context;
        this.eventListener = eventListener;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        eventListener.accept(eventName, params);
    }
}
