/*
 * Small path and stream helpers built on java.io.File and Hutool: reading a stream to text,
 * testing whether a path exists or is a directory, normalising separators and listing file names
 * by regex.
 */
package com.example.fsagent.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

public class StringUtil {

    /**
     * 读取整个流为字符串,字符集与JsonService写文件时一致(平台默认)
     */
    public static String getStringByInputStream(InputStream input) {
        return IoUtil.read(input, Charset.defaultCharset());
    }

    /**
     * 路径是否存在
     */
    public static boolean existsdirs(String path) {
        return new File(path).exists();
    }

    /**
     * 是否为目录
     */
    public static boolean isdir(String path) {
        return new File(path).isDirectory();
    }

    /**
     * 反斜杠转为'/',并保证结尾只有一个'/'
     */
    public static String converPath(String path) {
        // Example: "C:\\a\\b//" becomes "C:/a/b/". An empty string or "/" becomes "/", so the
        // result can always be used as a prefix before a file name.
        String s = path.replace('\\', '/');
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "/";
    }

    /**
     * 目录下(不含子目录)文件名符合正则的文件名称
     */
    public static List<String> regexFindFile(String dir, String regex) {
        // String.matches needs the whole name to match, so ".*\\.log" takes a.log but "log" alone
        // takes nothing. An invalid regex throws PatternSyntaxException when the first name is
        // tested.
        return FileUtil.listFileNames(dir).stream().filter(name -> name.matches(regex)).collect(Collectors.toList());
    }
}
