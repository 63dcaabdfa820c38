/*
 * Serves one client connection: it reads a single serialized JSONObject, routes it by its cmd or
 * cmdtype field to a NettyCommon operation or a heartbeat reply, writes the JSON result back as
 * one UTF string and closes the socket. Deserialization is limited to a fixed set of class names,
 * so the request can only be built from JSON containers, strings, numbers, dates and byte arrays.
 * Each command looks up NettyCommon through FsAgentApplication.getBean and calls
 * FsAgentApplication.destroy with its class name after the call.
 */
package com.example.fsagent.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.fsagent.FsAgentApplication;
import com.example.fsagent.entity.request.PathAddJsonReq;
import com.example.fsagent.entity.request.PathDeleteJsonReq;
import com.example.fsagent.entity.request.PathDisableJsonReq;
import com.example.fsagent.entity.request.SpecifiedFileSyncReq;
import com.example.fsagent.entity.response.AjaxResult;
import com.example.fsagent.watch.NettyCommon;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerReceiveThread implements Runnable {
    private  Socket socket;

    private static Logger log = LoggerFactory.getLogger(ServerReceiveThread.class);

    //客户端请求对象允许包含的类型
    private static final Set<String> ALLOWED_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.alibaba.fastjson.JSONObject",
            "com.alibaba.fastjson.JSONArray",
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.ArrayList",
            "java.util.Date",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Character",
            "java.lang.Byte",
            "java.lang.Short",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double",
            "java.math.BigDecimal",
            "java.math.BigInteger",
            "[B")));

    public ServerReceiveThread(Socket socket) {
        this.socket = socket;
    }

    /**
     * The stream fields are set inside run and closed in its finally block, and one instance
     * serves one socket.
     */
    ObjectInputStream ois = null;
    ObjectOutputStream oos = null;
    @Override
    public void run() {
        // The input stream is built before the output stream. The ObjectInputStream constructor
        // blocks until it reads the client's stream header, so the client must create and flush
        // its object output stream first.
        try {
            //读取客户端发送来的对象参数
            ois = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // resolveClass runs for every class descriptor in the stream, including
                    // serializable superclasses, which is why java.lang.Number is listed beside
                    // Integer and the rest; [B is the JVM name for byte[]. Any other name throws
                    // InvalidClassException, which the outer catch logs, and the socket is then
                    // closed with no reply.
                    if (!ALLOWED_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "不支持的对象类型");
                    }
                    return super.resolveClass(desc);
                }
            };
            //向客户端输出该字符串
            oos = new ObjectOutputStream(socket.getOutputStream());
            // The top-level object must be a JSONObject; anything else throws ClassCastException
            // and ends the same way as a rejected class.
            JSONObject jsonObject =( JSONObject)ois.readObject();
            String method=jsonObject.getString("cmd");
            String methodType=jsonObject.getString("cmdtype");
            SocketHeart socketHeart=new SocketHeart();
            log.info("接收到客户端信息1:"+jsonObject.toJSONString());
            String response = "";
            AjaxResult ajaxResult =new AjaxResult();
            // Branches are tested in order, so cmd wins over cmdtype: a request with cmd addpath
            // and cmdtype heart is handled as addpath. A request matching no branch gets an empty
            // string as its reply.
            if("addpath".equals(method)){

                 // The request is turned back into JSON text and parsed into the typed request
                 // class.
                 PathAddJsonReq pathAddJsonReq = JSON.parseObject(jsonObject.toJSONString(), PathAddJsonReq.class);
                 NettyCommon nettyCommon=  FsAgentApplication.getBean(NettyCommon.class);
                 ajaxResult =nettyCommon.updateJsonPath(pathAddJsonReq);
                FsAgentApplication.destroy(NettyCommon.class.getName());
                response = JSON.toJSONString(ajaxResult);
             }else  if("subpath".equals(method)){

                 PathDeleteJsonReq pathDeleteJsonReq = JSON.parseObject(jsonObject.toJSONString(), PathDeleteJsonReq.class);
                 NettyCommon nettyCommon= FsAgentApplication.getBean(NettyCommon.class);
                 ajaxResult =nettyCommon.DeleteJsonPath(pathDeleteJsonReq);
                 FsAgentApplication.destroy(NettyCommon.class.getName());
                 response = JSON.toJSONString(ajaxResult);
             }else if("heart".equals(methodType)) {

                // The heartbeat reply is a SocketHeart built from 00 and OK and does not involve
                // NettyCommon.
                socketHeart = new SocketHeart("00", "OK");
                response = JSON.toJSONString(socketHeart);
            }else if("stoppath".equals(method)) {
                PathDisableJsonReq pathDisableJsonReq = JSON.parseObject(jsonObject.toJSONString(), PathDisableJsonReq.class);
                NettyCommon nettyCommon= FsAgentApplication.getBean(NettyCommon.class);
                ajaxResult =nettyCommon.disableJsonPath(pathDisableJsonReq);
                FsAgentApplication.destroy(NettyCommon.class.getName());
                response = JSON.toJSONString(ajaxResult);
            }else if("spefile".equals(method)) {
                SpecifiedFileSyncReq specifiedFileSyncReq = JSON.parseObject(jsonObject.toJSONString(), SpecifiedFileSyncReq.class);
                NettyCommon nettyCommon= FsAgentApplication.getBean(NettyCommon.class);
                ajaxResult =nettyCommon.specifiedFileSync(specifiedFileSyncReq);
                FsAgentApplication.destroy(NettyCommon.class.getName());
                response = JSON.toJSONString(ajaxResult);
            }else if("errFile".equals(method)){
                //同步失败文件列表
                NettyCommon nettyCommon=  FsAgentApplication.getBean(NettyCommon.class);
                ajaxResult =nettyCommon.getErrFiles();
                FsAgentApplication.destroy(NettyCommon.class.getName());
                response = JSON.toJSONString(ajaxResult);
            }else if("seccFileLastTime".equals(method)){
                //获取同步成功的文件中最后一次同步时间
                NettyCommon nettyCommon= FsAgentApplication.getBean(NettyCommon.class);
                ajaxResult =nettyCommon.getSeccFileLastTime();
                FsAgentApplication.destroy(NettyCommon.class.getName());
                response = JSON.toJSONString(ajaxResult);
            }
            log.info("返回到客户端信息2,method:{},s:{}",method,response);
            // writeUTF prefixes a two-byte length, so the client must read the reply with readUTF.
            // A reply whose modified UTF-8 form exceeds 65535 bytes throws UTFDataFormatException,
            // and nothing is sent.
            oos.writeUTF(response);
            oos.flush();
        }catch (Exception e) {
            log.error("接收数据异常socket关闭");
            e.printStackTrace();
        }finally {
            // Closes both streams and then the socket on success and failure alike, so each
            // connection gets at most one reply before it is dropped.
            try {
                if(ois != null){
                    ois.close();
                }
                if(oos != null){
                    oos.close();
                }
                if(socket != null){
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
