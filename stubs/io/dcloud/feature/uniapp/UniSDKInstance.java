// Stand-in for the uni-app host instance that a module runs in: it hands the module its Context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
