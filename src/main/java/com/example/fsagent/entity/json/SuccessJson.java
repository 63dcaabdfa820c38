/*
 * Record of one finished upload. SFTPUtils.uploadFile fills remotePath with the joined remote
 * directory and file name and uploadtime from DateUtil.now(), then writes it as JSON to the file
 * log.
 */
package com.example.fsagent.entity.json;

/**
 * @description:上传成功记录,每上传一个文件写一条到file.log
 */
public class SuccessJson {
    /**
     * 上传后远程文件全路径
     */
    private String remotePath;
    /**
     * 上传时间 yyyy-MM-dd HH:mm:ss
     */
    private String uploadtime;

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getUploadtime() {
        return uploadtime;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }
}
