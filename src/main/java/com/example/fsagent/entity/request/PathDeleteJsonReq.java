/*
 * Request body for deleting mappings: a command string and a single delete configuration rather
 * than a list, so one request carries one target.
 */
package com.example.fsagent.entity.request;

import com.example.fsagent.configuration.sftp.ConfDeleteProperites;

import java.io.Serializable;

/**
 * @description:配置文件，带发送方参数，根据配置文件初始化配置
 */
public class PathDeleteJsonReq implements Serializable {

    private static final long serialVersionUID = -2077198165817442979L;
    private String cmd;

    /**
     * Null if the body omits conf.
     */
    private ConfDeleteProperites conf;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public ConfDeleteProperites getConf() {
        return conf;
    }

    public void setConf(ConfDeleteProperites conf) {
        this.conf = conf;
    }

}
