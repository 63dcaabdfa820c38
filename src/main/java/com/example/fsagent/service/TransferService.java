/*
 * Pushes a fixed set of local paths under /home/B to the SFTP targets through SftpService, which
 * must already hold its connected targets. Directories are created remotely and files are
 * uploaded. comparison does no work and returns true.
 */
package com.example.fsagent.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransferService {

    private final Logger log = LoggerFactory.getLogger(TransferService.class);

    @Autowired
    private SftpService sftpService;

    public static List<Map<String, Object>> mapList = null;

    /**
     * 增量同步
     *
     * @return 始终返回true
     */
    public boolean comparison() throws IOException {
        return true;
    }

    /**
     * 同步固定的文件列表:文件夹远程创建,文件上传
     *
     * @return 始终返回true
     */
    public boolean startDifference() throws IOException {

        List<String> stringList = new ArrayList<>();
        // Each path is checked on the local disk; a path that is neither a directory nor a regular
        // file, such as a missing one, is skipped.
        stringList.add("/home/B/123/1.txt");
        stringList.add("/home/B/1.txt");
        stringList.add("/home/B/3");

        String parentPath = "/home/B";

        for (String path : stringList) {

            File file = new File(path);

            //判断文件夹
            if (file.isDirectory()) {
                log.info("是文件夹");
                //创建该文件夹
                sftpService.createDir(path,parentPath);
            }

            //判断文件
            if (file.isFile()) {
                //拆分到文件夹和文件名称
                int index = path.lastIndexOf("/");
                // Splits at the last slash: /home/B/123/1.txt gives localPath /home/B/123 and
                // localFileName 1.txt, and the remote file keeps that same name.
                String localPath = path.substring(0, index);
                String localFileName = path.substring(index + 1);
                log.info("是文件");

                //上传文件
                sftpService.uploadFile(parentPath, localFileName, localPath, localFileName);
            }
        }

        // Returns true even when SftpService logged failures, because createDir and uploadFile
        // catch their own exceptions.
        return true;

    }

    /**
     * Only prints a separator line and never touches the service.
     */
    public static void main(String[] args) {
        new HashMap<>();
        System.out.println("---------------");
    }


}
