/*
 * Holds the body of a delete request: one target description, a flag for how much to delete, and
 * the source-to-target path mappings it applies to. It is a plain bean filled through setters.
 */
package com.example.fsagent.configuration.sftp;

import java.io.Serializable;
import java.util.List;

/**
 * @description:配置文件
 */
public class ConfDeleteProperites implements Serializable {

    /**
     * Fixed, so serialized instances stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 8110648166728917818L;

    private TargetDeleteProperties target;

    /**
     * true 删除所有；false 取源和目标都存在的目标路径
     */
    private Boolean deleteAll;

    private List<PathMappingProperties> pathmapping;

    public TargetDeleteProperties getTarget() {
        return target;
    }

    public void setTarget(TargetDeleteProperties target) {
        this.target = target;
    }

    /**
     * Returns the boxed value, so callers get null when nothing was set and must not unbox it
     * blindly.
     */
    public Boolean getDeleteAll() {
        return deleteAll;
    }

    public void setDeleteAll(Boolean deleteAll) {
        this.deleteAll = deleteAll;
    }

    public List<PathMappingProperties> getPathmapping() {
        return pathmapping;
    }

    public void setPathmapping(List<PathMappingProperties> pathmapping) {
        this.pathmapping = pathmapping;
    }

}
