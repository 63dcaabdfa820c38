/*
 * Reply to a socket heartbeat. The two-argument constructor sets both fields at once, while the
 * no-argument constructor and setters let JSON libraries build it.
 */
package com.example.fsagent.socket;

/**
 * @description:心跳应答 {"code":"00","msg":"OK"}
 */
public class SocketHeart {

    private String code;

    private String msg;

    public SocketHeart() {
    }

    public SocketHeart(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
