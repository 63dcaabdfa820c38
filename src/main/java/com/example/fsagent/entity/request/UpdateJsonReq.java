package com.example.fsagent.entity.request;

import com.example.fsagent.configuration.sftp.SftpProperties;

import java.io.Serializable;
import java.util.List;

/**
 * @ClassName UpdateJsonReq
 * SftpPropertiesList
 */
public class UpdateJsonReq implements Serializable {

    private static final long serialVersionUID = -3217584365238897113L;
    /**
     * Uses SftpProperties, unlike the other request types, which carry ConfProperites-based
     * configurations.
     */
    private List<SftpProperties> sftpPropertiesList;

    public List<SftpProperties> getSftpPropertiesList() {
        return sftpPropertiesList;
    }

    public void setSftpPropertiesList(List<SftpProperties> sftpPropertiesList) {
        this.sftpPropertiesList = sftpPropertiesList;
    }
}
