/*
 * Result of HTTP endpoints and socket commands. The tests read res as "success" or "false", msg as
 * the reason for a refusal, and data as an optional payload such as a list of file paths or a time
 * string.
 */
package com.example.fsagent.entity.response;

import java.io.Serializable;

/**
 * @description:接口及socket命令的返回结果
 */
public class AjaxResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String res;
    private String msg;
    private Object data;

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
