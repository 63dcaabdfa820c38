/*
 * Pairs a sender IP with the list of transfer configurations for that sender, as a plain
 * setter-and-getter bean.
 */
package com.example.fsagent.entity.json;

import com.example.fsagent.configuration.sftp.ConfProperites;

import java.io.Serializable;
import java.util.List;

/**
 * @description:配置文件，带发送方参数，根据配置文件初始化配置
 */
public class PathPropertiesJson implements Serializable {

    private static final long serialVersionUID = -2077198165817442979L;

    private String sourceip;
    /**
     * Each element carries its own target and path mappings; the list is null until set.
     */
    private List<ConfProperites> sftpPropertiesList;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getSourceip() {
        return sourceip;
    }

    public void setSourceip(String sourceip) {
        this.sourceip = sourceip;
    }

    public List<ConfProperites> getSftpPropertiesList() {
        return sftpPropertiesList;
    }

    public void setSftpPropertiesList(List<ConfProperites> sftpPropertiesList) {
        this.sftpPropertiesList = sftpPropertiesList;
    }

}
