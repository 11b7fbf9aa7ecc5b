/*
 * Provides small file helpers. md5 delegates the digest to the Utils class of the ble package.
 * byte2File writes a byte array to disk and reports failures only through the log4j logger.
 */
package com.renrevex.app.utils;

import com.zenvovia.ble.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileUtil {
    private static Logger log = Logger.getLogger(FileUtil.class);

    /**
     * 计算MD5
     *
     * @param data 数据
     * @param full true返回完整的16字节摘要(32位十六进制);false返回中间的8字节(第4~11字节,即16位MD5)
     */
    public static byte[] md5(byte[] data, boolean full) {
        return Utils.md5(data, full);
    }

    /**
     * 把字节数组写到folder/name,目录不存在时创建,已有文件被覆盖;失败只记日志
     */
    public static void byte2File(byte[] bytes, String folder, String name) {
        File dir = new File(folder);
        // Returns early only when the folder is missing and mkdirs fails. Callers learn of this
        // failure only from the log.
        if (!dir.exists() && !dir.mkdirs()) {
            log.error("无法创建目录:" + folder);
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, name));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            log.error("写文件失败:" + folder + "/" + name, e);
        } finally {
            if (out != null) {
                try {
                    // Errors from close are ignored, because by then the bytes were either written
                    // and flushed, or the write already failed and was logged.
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
