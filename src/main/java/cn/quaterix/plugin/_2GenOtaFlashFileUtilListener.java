/*
 * Has a single method, so a lambda can implement it, as the tests do.
 */
package cn.quaterix.plugin;

/**
 * Receives the flash-file parser's progress messages; processType 2 marks an error.
 */
public interface _2GenOtaFlashFileUtilListener {
    void onProcess(String msg, int processType);
}
