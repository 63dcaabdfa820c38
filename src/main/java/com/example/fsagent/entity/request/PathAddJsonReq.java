/*
 * Request body for adding mappings: a command string, the sender IP and a list of transfer
 * configurations, each with its own target and mappings.
 */
package com.example.fsagent.entity.request;

import com.example.fsagent.configuration.sftp.ConfProperites;

import java.io.Serializable;
import java.util.List;

/**
 * @description:配置文件，带发送方参数，根据配置文件初始化配置
 */
public class PathAddJsonReq implements Serializable {

    private static final long serialVersionUID = -2077198165817442979L;
    /**
     * Held as a raw string; nothing in this class checks its value.
     */
    private String cmd;

    private String sourceip;
    private List<ConfProperites> conf;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getSourceip() {
        return sourceip;
    }

    public void setSourceip(String sourceip) {
        this.sourceip = sourceip;
    }

    public List<ConfProperites> getConf() {
        return conf;
    }

    public void setConf(List<ConfProperites> conf) {
        this.conf = conf;
    }

}
