/*
 * Small file-system helpers that report failure through a boolean or a log entry instead of
 * throwing. The file and copy helpers first create any missing parent folders through
 * createOrExistsDir.
 */
package cn.quaterix.plugin;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    private static final String TAG = "wk";

    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // A path that exists as a plain file gives false and is left as it is; mkdirs also creates
        // every missing parent.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /**
     * Creates the file and any missing parent folders.
     */
    public static boolean createOrExistsFile(File file) {
        if (file.exists()) {
            return file.isFile();
        }
        // Taken from the absolute form, so a bare name such as "a.txt" still has a parent folder
        // to create.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !createOrExistsDir(parent.getPath())) {
            return false;
        }
        try {
            // Also false when something else creates the file between the exists check and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * 拷贝文件，失败（如源文件不存在）时返回false，不抛出异常
     */
    public static boolean CopySdcardFile(String fromFile, String toFile) {
        File to = new File(toFile);
        try {
            // Its result is ignored: if the folder could not be made, Files.copy throws and the
            // method returns false.
            createOrExistsDir(to.getAbsoluteFile().getParent());
            Files.copy(new File(fromFile).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "CopySdcardFile: " + fromFile + " -> " + toFile + " failed", e);
            return false;
        }
    }

    /**
     * 清空文件夹内容，保留文件夹本身
     */
    public static void deleteDirectorySub(String dirPath) {
        // null when the path is missing, is not a folder or cannot be read, and the call then ends
        // quietly.
        File[] children = new File(dirPath).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // A sub-folder is emptied first because File.delete fails on a folder that still
                // has entries; the results of delete are not checked.
                deleteDirectorySub(child.getPath());
            }
            child.delete();
        }
    }
}
