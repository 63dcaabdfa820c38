/*
 * Serializable holder of the single target server ip that a delete or disable request names; no
 * login fields are carried.
 */
package com.example.fsagent.configuration.sftp;

import java.io.Serializable;

/**
 * @description:删除、禁用映射时的目标服务器
 */
public class TargetDeleteProperties implements Serializable {
    private static final long serialVersionUID = 8110648166728917818L;

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
