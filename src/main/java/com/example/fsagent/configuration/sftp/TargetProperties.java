/*
 * Serializable bean holding the address and login of a target SFTP server. These are the same
 * three values, in the same order, that the SFTPUtils constructor takes to open a connection.
 */
package com.example.fsagent.configuration.sftp;

import java.io.Serializable;

/**
 * @description:同步目标sftp服务器
 */
public class TargetProperties implements Serializable {
    private static final long serialVersionUID = 8110648166728917818L;

    private String ip;
    private String username;
    private String password;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
