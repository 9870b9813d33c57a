/*
 * Stand-in for the PackageTransform container converter SDK, which no registry serves and no served
 * package can replace: it converts nothing, it copies the source's bytes to the target through the
 * temp file.
 */
package com.hikvision.packagetransform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PackageTransform {

    public static final int OK = 0;
    public static final int ERR_SOURCE = 1;
    public static final int ERR_WRITE = 2;

    public static int startTransform(String sourcePath, String targetPath, String tempPath,
                                     int headerType, int targetType, int flag) {
        if (!Files.isReadable(Paths.get(sourcePath))) {
            return ERR_SOURCE;
        }
        try {
            Files.copy(Paths.get(sourcePath), Paths.get(tempPath), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(Paths.get(tempPath), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
            return OK;
        } catch (IOException e) {
            return ERR_WRITE;
        }
    }
}
