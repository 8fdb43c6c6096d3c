// Stand-in for the Weex SDK's engine (not served here): only the module base class that the modules extend. See README.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    /** A module that the host creates for a page, hands its instance, and destroys with the page. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();

        /** The host hands on each activity result of the page's Activity. */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
