/*
 * Starts the agent at bean initialization: it loads the JSON configuration, starts file watching,
 * then runs a blocking accept loop on the shared executor. Each accepted connection goes to a
 * ServerReceiveThread on the same pool.
 */
package com.example.fsagent.socket;

import com.example.fsagent.service.JsonService;
import com.example.fsagent.watch.WatchService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ServerSocketConfig {


     private static Logger log = LoggerFactory.getLogger(ServerSocketConfig.class);

    public ServerSocket serverSocket = null;

    @Autowired
    private ThreadPoolTaskExecutor taskExecutor;

    @Autowired
    private JsonService jsonService;

    @Autowired
    private WatchService watchService;

     @PostConstruct
     public void  init() {

         jsonService.jsonInit();
         //文件监听服务初始化
         watchService.init();

         //启动socket服务
         taskExecutor.execute(new Runnable() {
             @Override
             public void run() {
                 // The accept loop never returns, so running it on the executor keeps it from
                 // blocking Spring startup, at the cost of holding one pool thread for the life of
                 // the application.
                 socketCreate();
             }
         });
     }



    //启动socket
    public void socketCreate()  {
        try {
            // A bind failure on port 65433, such as the port already being in use, lands in the
            // catch, and no connection is ever accepted.
            serverSocket = new ServerSocket(65433);
            log.info("socket服务端开启");
            while(true) {
              //这行代码会阻塞，将一直等待别人的连接
                Socket socket = serverSocket.accept();
                log.info("接收到客户端socket"+socket.getRemoteSocketAddress());
                taskExecutor.execute(new ServerReceiveThread(socket));
            }
        } catch (IOException e) {
            log.info("socket服务启动异常");
            e.printStackTrace();
        }
    }


}
