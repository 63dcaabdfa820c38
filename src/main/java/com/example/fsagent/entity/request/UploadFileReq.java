/*
 * Serializable request for a whole-folder sync carrying three strings: a target ip plus source and
 * target paths. It does no checking of its own, so blank or null values pass through to whatever
 * reads them.
 */
package com.example.fsagent.entity.request;

import java.io.Serializable;

/**
 * @description:全量文件同步请求
 */
public class UploadFileReq implements Serializable {

    private static final long serialVersionUID = -2077198165817442979L;

    private String ip;

    private String sourcePath;

    private String targetPath;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }
}
