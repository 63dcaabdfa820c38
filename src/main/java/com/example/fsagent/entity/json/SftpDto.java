/*
 * Groups, for one host, an SFTP helper, the host's IP and a map of open JSch SFTP channels keyed
 * by string.
 */
package com.example.fsagent.entity.json;

import com.example.fsagent.utils.SFTPUtils;
import com.jcraft.jsch.ChannelSftp;

import java.util.concurrent.ConcurrentHashMap;

public class SftpDto {
    private SFTPUtils sftpUtils;
    private String ip;
    /**
     * Package-private and null until setChanMap is called; as a ConcurrentHashMap it rejects null
     * keys and values.
     */
    ConcurrentHashMap<String,ChannelSftp> chanMap;

    public SFTPUtils getSftpUtils() {
        return sftpUtils;
    }

    public void setSftpUtils(SFTPUtils sftpUtils) {
        this.sftpUtils = sftpUtils;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public ConcurrentHashMap<String, ChannelSftp> getChanMap() {
        return chanMap;
    }

    public void setChanMap(ConcurrentHashMap<String, ChannelSftp> chanMap) {
        this.chanMap = chanMap;
    }
}
