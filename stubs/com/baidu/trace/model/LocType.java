// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// the source of a real-time location.
package com.baidu.trace.model;

public enum LocType {
    GPS, NET_WORK, NONE
}
