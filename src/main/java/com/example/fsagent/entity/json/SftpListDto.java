/*
 * Wraps a list of per-host SFTP connection holders so they can be passed around as one object.
 */
package com.example.fsagent.entity.json;

import java.util.List;

/**
 * @description: 得到sftp的连接
 */
public class SftpListDto {
    private List<SftpDto> sftpDtoList;

    public List<SftpDto> getSftpDtoList() {
        return sftpDtoList;
    }

    public void setSftpDtoList(List<SftpDto> sftpDtoList) {
        this.sftpDtoList = sftpDtoList;
    }

}
