// Stand-in for the uni-app callback that carries a module's messages back to JavaScript.
package io.dcloud.feature.uniapp.bridge;

/**
 * Declares only invokeAndKeepAlive, unlike the uni-app interface, which also has invoke for a
 * callback that is used once.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
