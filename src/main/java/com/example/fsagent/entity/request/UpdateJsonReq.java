/*
 * Carries only a list of transfer configurations, with no sender IP or command, as a plain
 * setter-and-getter bean.
 */
package com.example.fsagent.entity.request;

import com.example.fsagent.configuration.sftp.ConfProperites;

import java.io.Serializable;
import java.util.List;

/**
 * @ClassName UpdateJsonReq
 * SftpPropertiesList
 */
public class UpdateJsonReq implements Serializable {

    private static final long serialVersionUID = -3217584365238897113L;
    /**
     * Carries the same ConfProperites entries as PathPropertiesJson.sftpPropertiesList.
     */
    private List<ConfProperites> sftpPropertiesList;

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<ConfProperites> getSftpPropertiesList() {
        return sftpPropertiesList;
    }

    public void setSftpPropertiesList(List<ConfProperites> sftpPropertiesList) {
        this.sftpPropertiesList = sftpPropertiesList;
    }
}
