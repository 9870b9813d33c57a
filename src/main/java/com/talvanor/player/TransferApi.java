/*
 * Converts the file at sourcePath into targetPath with PackageTransform.startTransform, passing a
 * scratch file named after the source with a .tmp suffix. The scratch and target files must both
 * be created first, and a result of 0 is success.
 */
package com.talvanor.player;

import com.talvanor.player.utils.HikPlayerUtil;
import com.talvanor.player.utils.PlayerLog;
import com.hikvision.packagetransform.PackageTransform;

import java.io.File;

/**
 * TransferApi类，用于文件转换。
 */
public class TransferApi {

    private static final String TAG = TransferApi.class.getSimpleName();

    /**
     * 转换文件。
     * @param sourcePath 源文件路径。
     * @param targetPath 目标文件路径。
     * @param transformType 转换类型。
     * @return 转换是否成功。
     */
    public static boolean transferFile(String sourcePath, String targetPath, int transformType) {
        PlayerLog.d(TAG, "transferFile, sourcePath: " + sourcePath + ", savePath: " + targetPath);
        File tmpFile = new File(sourcePath + ".tmp");
        File saveFile = new File(targetPath);
        File tmpSourceFile = new File(sourcePath);
        // 创建临时文件和目标文件。
        if (HikPlayerUtil.createNewFile(tmpFile.getAbsolutePath()) && HikPlayerUtil.createNewFile(saveFile.getAbsolutePath())) {
            int result = PackageTransform.startTransform(
                    tmpSourceFile.getAbsolutePath(),
                    saveFile.getAbsolutePath(),
                    tmpFile.getAbsolutePath(),
                    transformType,
                    11,
                    0
            );
            // 删除临时文件；转换成功后才删除源文件。
            HikPlayerUtil.deleteFile(tmpFile);
            // Any nonzero result is logged and returned as false, and the created target file is
            // not removed.
            if (result != 0) {
                PlayerLog.d(TAG, "transform fail: " + result);
                return false;
            }
            HikPlayerUtil.deleteFile(tmpSourceFile);
            // true means both files were created and the transform succeeded.
            return true;
        } else {
            PlayerLog.d(TAG, "create file fail..");
        }
        return false;
    }

}
