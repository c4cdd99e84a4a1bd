// Stand-in for the uni-app runtime, which no registry serves: the base class of a native module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    /** The page instance that loaded the module; the host sets it before any JS call. */
    public UniSDKInstance mUniSDKInstance;

    /** The host calls this when its activity resumes. */
    public void onActivityResume() {
    }

    /** The host passes on its activity's permission results. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
