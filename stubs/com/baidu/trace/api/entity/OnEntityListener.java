// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// answers of entity queries.
package com.baidu.trace.api.entity;

import com.baidu.trace.model.TraceLocation;

public interface OnEntityListener {
    void onReceiveLocation(TraceLocation location);
}
