/*
 * Describes one path mapping: an identifier, a bandwidth limit, a connect setting, the source and
 * target paths, and an on/off switch. Every value except the switch is kept as an unparsed string,
 * so any parsing or range check happens in the code that reads it.
 */
package com.example.fsagent.configuration.sftp;

import java.io.Serializable;

public class PathMappingProperties  implements Serializable {
    private static final long serialVersionUID = 8110648166728917818L;
    /**
     * Identifier of this mapping; no format is checked here.
     */
    private String linkid;
    /**
     * limitbw : xx.x / 0 不限流
     */
    private String limitbw;
    /**
     * isconnect : yes / no
     */
    private String isconnect;


    private String source;
    private String target;
    /**
     * Primitive, so a mapping whose input never sets it stays false, meaning not disabled.
     */
    private boolean disable;

    public String getLinkid() {
        return linkid;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }

    public String getLimitbw() {
        return limitbw;
    }

    public void setLimitbw(String limitbw) {
        this.limitbw = limitbw;
    }

    public String getIsconnect() {
        return isconnect;
    }

    public void setIsconnect(String isconnect) {
        this.isconnect = isconnect;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Named getDisable rather than isDisable. JavaBeans accepts the get prefix for a boolean, so
     * the property is still called disable.
     */
    public boolean getDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
