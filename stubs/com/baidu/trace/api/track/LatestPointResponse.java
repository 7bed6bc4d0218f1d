// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// the answer to a LatestPointRequest; status 0 with the point, else the message says why not.
package com.baidu.trace.api.track;

public class LatestPointResponse {
    private final int status;
    private final String message;
    private final LatestPoint latestPoint;

    public LatestPointResponse(int status, String message, LatestPoint latestPoint) {
        this.status = status;
        this.message = message;
        this.latestPoint = latestPoint;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public LatestPoint getLatestPoint() {
        return latestPoint;
    }
}
