// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// answers of track queries.
package com.baidu.trace.api.track;

public interface OnTrackListener {
    void onLatestPointCallback(LatestPointResponse response);
}
