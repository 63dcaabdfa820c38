/*
 * Stand-in for the outside platform that sends socket commands to the agent: not part of the
 * agent. It sends the JSON it is given as a serialized fastjson JSONObject to port 65433, as
 * socket/ServerReceiveThread reads it, and prints the reply.
 *
 * java -cp ~/.m2/repository/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar stubs/SocketClient.java \
 *      '{"cmdtype":"heart"}' [host] [port]
 */

import com.alibaba.fastjson.JSON;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class SocketClient {

    public static void main(String[] args) throws Exception {
        String host = args.length > 1 ? args[1] : "localhost";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 65433;
        try (Socket socket = new Socket(host, port)) {
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(JSON.parseObject(args[0]));
            oos.flush();
            ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
            System.out.println(ois.readUTF());
        }
    }
}
