// Stand-in for the uni-app runtime, which no registry serves: the callback that hands a result
// back to the JS page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the page's callback is released after it. */
    void invoke(Object data);

    /** Answers and keeps the page's callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
