// Stand-in for the Weex SDK's callback to JS (not served here); see README.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers JS once: the host then releases the callback, and later answers are dropped. */
    void invoke(Object data);

    /** Answers JS and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
