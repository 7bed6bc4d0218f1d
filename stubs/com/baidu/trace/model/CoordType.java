// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// coordinate types; the device's fixes are WGS-84.
package com.baidu.trace.model;

public enum CoordType {
    wgs84
}
