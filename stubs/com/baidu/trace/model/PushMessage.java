// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// a message pushed to the device.
package com.baidu.trace.model;

import com.baidu.trace.api.fence.FenceAlarmPushInfo;

public class PushMessage {
    private final String message;
    private final FenceAlarmPushInfo fenceAlarmPushInfo;

    public PushMessage(String message, FenceAlarmPushInfo fenceAlarmPushInfo) {
        this.message = message;
        this.fenceAlarmPushInfo = fenceAlarmPushInfo;
    }

    public String getMessage() {
        return message;
    }

    public FenceAlarmPushInfo getFenceAlarmPushInfo() {
        return fenceAlarmPushInfo;
    }
}
