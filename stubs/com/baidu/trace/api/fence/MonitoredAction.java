// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// entering or leaving a fence.
package com.baidu.trace.api.fence;

public enum MonitoredAction {
    enter, exit
}
