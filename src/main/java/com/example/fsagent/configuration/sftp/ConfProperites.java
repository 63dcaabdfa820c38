/*
 * Describes one transfer configuration for an add request: a target and the path mappings that
 * send files to it, as a plain setter-and-getter bean.
 */
package com.example.fsagent.configuration.sftp;

import java.io.Serializable;
import java.util.List;

/**
 * @description:配置文件
 */
public class ConfProperites implements Serializable {
    private static final long serialVersionUID = 8110648166728917818L;

    private TargetProperties target;
    private List<PathMappingProperties> pathmapping;

    /**
     * Static, so it belongs to the class rather than to any instance's properties.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public TargetProperties getTarget() {
        return target;
    }

    public void setTarget(TargetProperties target) {
        this.target = target;
    }

    public List<PathMappingProperties> getPathmapping() {
        return pathmapping;
    }

    public void setPathmapping(List<PathMappingProperties> pathmapping) {
        this.pathmapping = pathmapping;
    }
}
