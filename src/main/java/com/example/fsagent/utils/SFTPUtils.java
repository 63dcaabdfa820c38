/*
 * Wraps one SFTP target (host, username, password) and uploads over JSch channels. connect opens a
 * session and an sftp channel and returns it keyed by host. The other methods take that channel
 * and lock on it, so threads sharing a channel run their commands one at a time; the locks are
 * reentrant, so nested calls on the same channel do not block. uploadFile creates the remote
 * directory when needed, streams the file with an optional rate limit and writes a JSON success
 * record to the fileLog logger. bacthUploadFile walks a local tree and calls uploadFile for each
 * file.
 */
package com.example.fsagent.utils;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.example.fsagent.entity.json.SuccessJson;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sftp操作(JSch),端口默认22,可用系统属性sftp.port指定
 */
public class SFTPUtils {

    private static final Logger log = LoggerFactory.getLogger(SFTPUtils.class);

    /**
     * 上传成功记录,由logback-spring.xml写入${LOG_PATH}/file.log
     */
    private static final Logger fileLog = LoggerFactory.getLogger("fileLog");

    /**
     * Milliseconds allowed for both the session connect and the channel connect.
     */
    private static final int TIMEOUT = 10000;

    private String host;
    private String username;
    private String password;

    public SFTPUtils(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    /**
     * 连接sftp服务器
     *
     * @return key-host v-通道;连接失败时返回空map
     */
    public ConcurrentHashMap<String, ChannelSftp> connect() {
        // Failure is reported by returning an empty map rather than throwing, so callers must look
        // up the host key before using a channel.
        ConcurrentHashMap<String, ChannelSftp> map = new ConcurrentHashMap<>();
        try {
            // The port comes from the system property sftp.port, which the tests set to their
            // embedded server's port, and falls back to 22.
            Session session = new JSch().getSession(username, host, Integer.getInteger("sftp.port", 22));
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(TIMEOUT);
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
            map.put(host, channel);
            log.info("连接sftp服务器成功,host:{}", host);
        } catch (Exception e) {
            log.error("连接sftp服务器失败,host:{},异常信息:{}", host, e.getMessage());
        }
        return map;
    }

    /**
     * 远程目录是否存在
     */
    public static boolean isDirExist(ChannelSftp channel, String dir) {
        // Locking on the channel keeps this stat from running in between another thread's commands
        // on the same channel.
        synchronized (channel) {
            try {
                // Any SftpException, including a missing path, gives false, and a path that exists
                // as a regular file also gives false.
                return channel.stat(dir).isDir();
            } catch (SftpException e) {
                return false;
            }
        }
    }

    /**
     * 逐级创建远程目录
     *
     * @return 成功为true
     */
    public boolean createDirectory(ChannelSftp channel, String path) {
        synchronized (channel) {
            // A relative path is built from ".", so "data\\in" checks ./data and then ./data/in;
            // an absolute path builds /a and then /a/b.
            StringBuilder dir = new StringBuilder(path.startsWith("/") ? "" : ".");
            try {
                for (String name : path.replace('\\', '/').split("/")) {
                    // Leading, doubled or trailing slashes produce empty segments, which are
                    // skipped.
                    if (name.isEmpty()) {
                        continue;
                    }
                    dir.append('/').append(name);
                    if (!isDirExist(channel, dir.toString())) {
                        // mkdir runs only for missing levels. A failure stops at that level and
                        // leaves the levels above it created.
                        channel.mkdir(dir.toString());
                    }
                }
                return true;
            } catch (SftpException e) {
                log.error("创建远程目录失败,host:{},dir:{},异常信息:{}", host, dir, e.getMessage());
                return false;
            }
        }
    }

    /**
     * 上传单个文件,远程目录不存在时创建
     *
     * @param maxRate        限速 KB/s,0为不限速
     * @param remoteDir      远程目录
     * @param remoteFileName 远程文件名称
     * @param localPath      本地文件路径
     * @param localFileName  本地文件名称
     * @return 成功为true
     */
    public boolean uploadFile(int maxRate, ChannelSftp channel, String remoteDir, String remoteFileName, String localPath, String localFileName) {
        // converPath puts exactly one slash between directory and name, so "/add\\" plus "a.txt"
        // gives "/add/a.txt".
        String remotePath = StringUtil.converPath(remoteDir) + remoteFileName;
        try {
            // The lock is held for the whole transfer, so no other command on this channel runs
            // mid-upload; it is released before the log records are written.
            synchronized (channel) {
                if (!isDirExist(channel, remoteDir)) {
                    // The result of createDirectory is not used here.
                    createDirectory(channel, remoteDir);
                }
                try (InputStream input = new FileInputStream(new File(localPath, localFileName));
                     OutputStream output = channel.put(remotePath)) {
                    byte[] buffer = new byte[8192];
                    long start = System.currentTimeMillis();
                    long sent = 0;
                    int n;
                    while ((n = input.read(buffer)) != -1) {
                        output.write(buffer, 0, n);
                        sent += n;
                        if (maxRate > 0) {
                            // Bytes sent divided by maxRate*1024 bytes per second gives the
                            // milliseconds the transfer should have taken so far, and sleeping off
                            // the lead over elapsed time holds the average rate. Example: with
                            // maxRate 100, after 512000 bytes the target is 5000 ms; if 3000 ms
                            // have passed it sleeps 2000. The 1024L keeps the product in long
                            // arithmetic.
                            long wait = sent * 1000 / (maxRate * 1024L) - (System.currentTimeMillis() - start);
                            if (wait > 0) {
                                Thread.sleep(wait);
                            }
                        }
                    }
                }
            }
            // The success record is written only after both streams closed without error. Any
            // exception, including an interrupted sleep, is logged and returns false with no
            // record.
            SuccessJson successJson = new SuccessJson();
            successJson.setRemotePath(remotePath);
            successJson.setUploadtime(DateUtil.now());
            // Each record is followed by a comma, so the file holds a comma-separated run of JSON
            // objects.
            fileLog.info(JSON.toJSONString(successJson) + ",");
            log.info("上传文件成功,host:{},remotePath:{}", host, remotePath);
            return true;
        } catch (Exception e) {
            log.error("上传文件失败,host:{},remotePath:{},异常信息:{}", host, remotePath, e.getMessage());
            return false;
        }
    }

    /**
     * 批量上传目录下所有文件,保留子目录
     *
     * @param maxRate    限速 KB/s,0为不限速
     * @param remotePath 远程目录
     * @param localPath  本地目录
     * @param del        上传后是否删除本地文件
     */
    public void bacthUploadFile(int maxRate, ChannelSftp channel, String remotePath, String localPath, boolean del) {
        // listFiles returns null when the path is missing or is not a directory, and both cases
        // end the call with only an info log.
        File[] files = new File(localPath).listFiles();
        if (files == null) {
            log.info("批量上传的本地目录不存在:{}", localPath);
            return;
        }
        // The remote folder is created even for an empty local folder, so empty subfolders are
        // mirrored too.
        createDirectory(channel, remotePath);
        for (File file : files) {
            if (file.isDirectory()) {
                // Each subfolder recurses with the remote path extended by its name, so local
                // sub/c.txt under /spe1 lands at /spe1/sub/c.txt, as SocketTest expects.
                bacthUploadFile(maxRate, channel, StringUtil.converPath(remotePath) + file.getName(), file.getPath(), del);
            } else if (uploadFile(maxRate, channel, remotePath, file.getName(), localPath, file.getName()) && del) {
                file.delete();
            }
        }
    }

    /**
     * 删除远程文件
     */
    public void delFile(ChannelSftp channel, String path) {
        synchronized (channel) {
            try {
                // A failed rm is only logged, so callers cannot tell whether the file was removed.
                channel.rm(path);
            } catch (SftpException e) {
                log.error("删除远程文件失败,host:{},path:{},异常信息:{}", host, path, e.getMessage());
            }
        }
    }
}
