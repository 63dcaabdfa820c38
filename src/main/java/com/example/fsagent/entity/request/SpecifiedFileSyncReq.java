/*
 * Request to copy chosen local files or folders to one target ip, where methodType selects how
 * sourceFilePaths are read. In the tests, type 1 takes a folder and copies it with its subfolders,
 * type 2 takes a folder and copies only names that match a fileTypes regex, and type 3 takes a
 * single file path.
 */
package com.example.fsagent.entity.request;

import java.io.Serializable;
import java.util.List;

/**
 * @description:指定文件同步请求
 */
public class SpecifiedFileSyncReq implements Serializable {

    private static final long serialVersionUID = -2077198165817442979L;
    /**
     * 1 按路径同步;2 按正则同步;3 按文件名同步
     */
    private String methodType;

    /**
     * The tests store a mapping for this ip before sending the request.
     */
    private String ip;

    private List<String> sourceFilePaths;

    /**
     * Remote directories; the tests send one entry, such as "/spe1", alongside one source path.
     */
    private List<String> targetFilePaths;

    /**
     * methodType为2时的文件名正则
     */
    private List<String> fileTypes;

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public List<String> getSourceFilePaths() {
        return sourceFilePaths;
    }

    public void setSourceFilePaths(List<String> sourceFilePaths) {
        this.sourceFilePaths = sourceFilePaths;
    }

    public List<String> getTargetFilePaths() {
        return targetFilePaths;
    }

    public void setTargetFilePaths(List<String> targetFilePaths) {
        this.targetFilePaths = targetFilePaths;
    }

    public List<String> getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(List<String> fileTypes) {
        this.fileTypes = fileTypes;
    }
}
