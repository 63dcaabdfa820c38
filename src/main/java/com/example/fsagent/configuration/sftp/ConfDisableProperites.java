/*
 * Holds the body of a disable request: one target description, a stop-all flag and the path
 * mappings to disable. It matches the delete configuration field for field, except that the flag
 * is named stopAll.
 */
package com.example.fsagent.configuration.sftp;

import java.io.Serializable;
import java.util.List;

/**
 * @description:配置文件
 */
public class ConfDisableProperites implements Serializable {

    private static final long serialVersionUID = 8110648166728917818L;

    private TargetDeleteProperties target;

    /**
     * true 停用所有映射
     */
    private Boolean stopAll;

    private List<PathMappingProperties> pathmapping;

    public TargetDeleteProperties getTarget() {
        return target;
    }

    public void setTarget(TargetDeleteProperties target) {
        this.target = target;
    }

    /**
     * Null when unset, because the field is a boxed Boolean with no default.
     */
    public Boolean getStopAll() {
        return stopAll;
    }

    public void setStopAll(Boolean stopAll) {
        this.stopAll = stopAll;
    }

    public List<PathMappingProperties> getPathmapping() {
        return pathmapping;
    }

    public void setPathmapping(List<PathMappingProperties> pathmapping) {
        this.pathmapping = pathmapping;
    }

}
