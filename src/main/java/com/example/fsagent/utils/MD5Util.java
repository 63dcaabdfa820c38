/*
 * Computes the hex MD5 of a local file's bytes by streaming it through Spring's DigestUtils.
 */
package com.example.fsagent.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class MD5Util {

    private static final Logger log = LoggerFactory.getLogger(MD5Util.class);

    /**
     * 文件内容的MD5(十六进制),读取失败时返回null
     */
    public static String generateMD5(String filePath) {
        // try-with-resources closes the stream on both paths. A missing or unreadable file is
        // logged and returns null, so callers must check for null before comparing digests.
        try (InputStream input = new FileInputStream(filePath)) {
            return DigestUtils.md5DigestAsHex(input);
        } catch (IOException e) {
            log.error("计算文件MD5异常,filePath:{},异常信息:{}", filePath, e.getMessage());
            return null;
        }
    }
}
