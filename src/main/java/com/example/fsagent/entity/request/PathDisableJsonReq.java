/*
 * Request body for disabling mappings: a command string plus a single disable configuration
 * holding its target, stop-all flag and mappings.
 */
package com.example.fsagent.entity.request;

import com.example.fsagent.configuration.sftp.ConfDisableProperites;

import java.io.Serializable;

/**
 * @description:配置文件，带发送方参数，根据配置文件初始化配置
 */
public class PathDisableJsonReq implements Serializable {

    private static final long serialVersionUID = -2077198165817442979L;
    private String cmd;

    /**
     * A single object, unlike the list in the add request.
     */
    private ConfDisableProperites conf;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public ConfDisableProperites getConf() {
        return conf;
    }

    public void setConf(ConfDisableProperites conf) {
        this.conf = conf;
    }

}
