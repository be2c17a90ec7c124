/*
 * Builds the cache folder paths under external storage; both constants are computed once, when the
 * class is first used.
 */
package cn.quaterix.plugin;

import android.os.Environment;

/**
 * 2代固件文件缓存目录
 */
public class _2GenOtaFileCons_Chip {

    /** 修改后的固件文件 */
    public static final String CACHE_SAVE_FILE = getBaseCacheDir() + "save/";

    /** 修改过程中的临时文件 */
    public static final String CACHE_SAVE_TEMP_FILE = getBaseCacheDir() + "temp/";

    public static String getBaseCacheDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/quaterix_ota/";
    }
}
