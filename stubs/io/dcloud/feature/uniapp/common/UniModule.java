// Stand-in for the uni-app host's module base class: only the members that the module uses.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    /** Set by the host when it loads the module. */
    public UniSDKInstance mUniSDKInstance;

    /** The host forwards its Activity's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
