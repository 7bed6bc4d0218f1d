// Stand-in for the uni-app host's JS callback (io.dcloud.unimp is not served): the host hands one to each JS call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
