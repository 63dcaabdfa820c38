/*
 * Walks local directory trees with java.io.File and reports what it finds: flat lists of file
 * paths, per-file detail maps, and a total byte size and file count. readFiles is the recursive
 * walker behind both list methods; one list method takes a caller's path and the other uses the
 * configured watch.path. getSourceFile hands each top-level entry to find, and readFileDetail
 * recurses on its own. Each walker descends into subdirectories but records only non-directory
 * entries, appending them to a collection passed down the recursion.
 */
package com.example.fsagent.service;

import cn.hutool.core.io.FileUtil;

import com.example.fsagent.utils.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FileService {

    private final Logger log = LoggerFactory.getLogger(FileService.class);

    @Value("${watch.path}")
    private String watchPath;

    /**
     * 返回当前路径文件列表
     * 迭代查找文件
     *
     * @param path
     * @return
     */
    public ArrayList<Map<String, String>> getFileNames(String path) {
        // This is the accumulator handed to readFiles, and strings below is this same list
        // returned back.
        ArrayList<String> fileNameList = new ArrayList<>();
        ArrayList<Map<String, String>> fileNameList1 = new ArrayList<>();
        //将获取到的文件的名字存入到ArrayList里面去
        ArrayList<String> strings = readFiles(path, fileNameList);

        for (int i = 0; i < strings.size(); i++) {
            // Each path becomes its own single-entry map under the key file, e.g.
            // [{file=/a/x.txt}, {file=/a/b/y.txt}].
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("file", strings.get(i));
            fileNameList1.add(hashMap);
        }

        return fileNameList1;
    }

    /**
     * 返回当前路径文件列表
     * 迭代查找文件
     *
     * @return
     */
    public List<String> getFileNamearr() {
        // Walks the configured watch.path instead of a caller-given path, then copies the result
        // into a second list.
        ArrayList<String> fileNameList = new ArrayList<>();
        List<String> fileNameList1 = new ArrayList<>();
        //将获取到的文件的名字存入到ArrayList里面去
        ArrayList<String> strings = readFiles(watchPath, fileNameList);

        for (int i = 0; i < strings.size(); i++) {
            fileNameList1.add(strings.get(i));
        }

        return fileNameList1;
    }

    /**
     * 统计文件夹中文件总大小和文件总数
     *
     * @param path
     * @return 包含fileSize和fileTotal的map
     */
    public Map<String, Long> getSourceFile(String path) {

        //获取根目录下的文件列表
        File[] files = FileUtil.ls(path);
        //需要统计的文件大小与文件总数
        Map<String, Long> map = new HashMap<>();

        // FileUtil.ls yields only the direct children of path, and find does the recursion below
        // each one.
        for (int i = 0; i < files.length; i++) {
            find(files[i], map);
        }

        return map;
    }

    /**
     * Adds each regular file under files to two running totals in map: fileSize in bytes and
     * fileTotal as a count. The keys appear only when the first file is seen, so a tree with no
     * files leaves the map empty rather than holding zeros. For example, files of 100 and 250
     * bytes give fileSize=350 and fileTotal=2.
     */
    private void find(File files, Map<String, Long> map) {
        if (files.isDirectory()) {
            File[] fs = files.listFiles();
            for (int i = 0; i < fs.length; i++)
                find(fs[i], map);
        } else {
            if (map.containsKey("fileSize")) {
                map.put("fileSize", map.get("fileSize") + files.length());
            } else {
                map.put("fileSize", files.length());
            }

            if (map.containsKey("fileTotal")) {
                map.put("fileTotal", map.get("fileTotal") + 1);
            } else {
                map.put("fileTotal", 1L);
            }
        }

    }

    /**
     * 递归查找文件
     *
     * @param path         路径
     * @param fileNameList 存字符串的ArrayList
     * @return ArrayList 返回成型的一个ArrayList
     */
    private ArrayList<String> readFiles(String path, ArrayList<String> fileNameList) {
        //创建一个File类
        File file = new File(path);
        // Recursion appends to the caller's list and returns that same list, so directories
        // themselves are never recorded.
        if (file.isDirectory()) {
            //如果是文件夹的话进入文件夹中进行查找
            File[] files = file.listFiles();
            //遍历读取的数据,依次进行判断
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    //如果是文件夹的话依次进入该文件夹
                    readFiles(files[i].getPath(), fileNameList);
                } else {
                    String path1 = files[i].getPath();
                    //如果不是文件夹就把他 添加到ArrayList集合编程到list
                    fileNameList.add(path1);
                }
            }
        } else {
            //如果不是文件夹就直接将他添加到列表中
            String path1 = file.getPath();
            // A start path that is not a directory, including one that does not exist, is recorded
            // exactly as given.
            fileNameList.add(path1);

        }
        return fileNameList;
    }

    /**
     * 递归查找文件并获取文件详情:MD5
     *
     * @param path         路径
     * @param fileNameList 文件信息列表,结果写入其中
     * @param accurate     是否开启md5全文校验
     */
    public void readFileDetail(String path, List<Map<String, String>> fileNameList, String accurate) {
        //创建一个File类
        File file = new File(path);
        if (file.isDirectory()) {
            //如果是文件夹的话进入文件夹中进行查找
            File[] files = file.listFiles();
            //遍历读取的数据,依次进行判断
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    //如果是文件夹的话依次进入该文件夹
                    readFileDetail(files[i].getPath(), fileNameList, accurate);
                } else {
                    String path1 = files[i].getPath();
                    Map<String, String> map = new HashMap<>();
                    map.put("path", path1);
                    map.put("name", files[i].getName());
                    // Size is in whole mebibytes by integer division: 3,000,000 bytes gives
                    // 3000000/1024=2929, then 2929/1024=2, and any file under 1,048,576 bytes
                    // reports 0.
                    map.put("size", (files[i].length() / 1024 / 1024) + "");
                    // The digest is computed only when accurate is exactly Y; any other value,
                    // null included, stores an empty md5, so every map keeps the same four keys.
                    if ("Y".equals(accurate)) {
                        map.put("md5", MD5Util.generateMD5(path1));
                    } else {
                        map.put("md5", "");
                    }
                    //如果不是文件夹就把他 添加到ArrayList集合编程到list
                    fileNameList.add(map);
                }
            }
        } else {
            //如果不是文件夹就直接将他添加到列表中
            String path1 = file.getPath();
            // Builds the same four-key map as in the loop above, here for a start path that is not
            // a directory.
            Map<String, String> map = new HashMap<>();
            map.put("path", path1);
            map.put("name", file.getName());
            map.put("size", (file.length() / 1024 / 1024) + "");
            if ("Y".equals(accurate)) {
                map.put("md5", MD5Util.generateMD5(path1));
            } else {
                map.put("md5", "");
            }

            //如果不是文件夹就把他 添加到ArrayList集合编程到list
            fileNameList.add(map);
        }

    }
}
