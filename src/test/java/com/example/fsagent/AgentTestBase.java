/*
 * Shared base that boots the full agent against a throwaway work folder. The static initialiser
 * runs when the class loads, before the Spring context starts, so the system properties it sets
 * are already in place when the application reads them: mapping file path, log path, watch path
 * and SFTP port. The helpers build request JSON in the shapes the agent reads and send it over
 * HTTP or the socket. They then check the remote folder and the mapping file, polling where the
 * agent works asynchronously.
 */
package com.example.fsagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.fsagent.configuration.sftp.ConfProperites;
import com.example.fsagent.configuration.sftp.PathMappingProperties;
import com.example.fsagent.entity.json.PathPropertiesJson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The agent as it runs: shipped settings and mapping file (copied to a work folder), a real
 * in-process SFTP server on a free port, HTTP through TestRestTemplate and commands through the
 * socket port. Local folders stay for the whole run: a watch loop ends once the folder it was
 * started for is deleted.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AgentTestBase {

    /**
     * Loopback address, used both as the bind host of the embedded server and as the target ip of
     * mappings that really upload.
     */
    static final String IP = "127.0.0.1";
    /**
     * Every file of the run lives under this folder inside target/.
     */
    static final Path WORK;
    /**
     * Root that the embedded SFTP server exposes, so remote path /x is REMOTE/x on disk.
     */
    static final Path REMOTE;

    static {
        try {
            Files.createDirectories(Paths.get("target"));
            // A fresh temp folder per JVM keeps runs from seeing each other's files. Copying the
            // shipped mapping file leaves config/sftpJson.json untouched while tests rewrite the
            // copy.
            WORK = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "work");
            REMOTE = Files.createDirectory(WORK.resolve("remote"));
            Path json = Files.copy(Paths.get("config/sftpJson.json"), WORK.resolve("sftpJson.json"));
            System.setProperty("sftpJson.path", json.toString());
            System.setProperty("logging.file.path", WORK.resolve("logs").toString());
            // The errwatch folder is created here and published as watch.path; SocketTest maps and
            // writes into it.
            System.setProperty("watch.path", Files.createDirectory(WORK.resolve("errwatch")).toString());
            SshServer server = SshServer.setUpDefaultServer();
            server.setHost(IP);
            // Port 0 lets the OS pick a free port. getPort after start returns the real one, which
            // is published as sftp.port for SFTPUtils.connect to read.
            server.setPort(0);
            server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(WORK.resolve("hostkey.ser")));
            // Only this one login is accepted, and it matches the username and password that
            // addReq puts in every target.
            server.setPasswordAuthenticator((user, password, session) -> "fs".equals(user) && "pw".equals(password));
            server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            // Every SFTP session is rooted at REMOTE, so uploads land inside the work folder.
            server.setFileSystemFactory(new VirtualFileSystemFactory(REMOTE));
            server.start();
            System.setProperty("sftp.port", String.valueOf(server.getPort()));
        } catch (IOException e) {
            // Throwing here aborts class loading, so every test in a subclass errors instead of
            // running half set up.
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    TestRestTemplate rest;

    JSONObject post(String endpoint, JSONObject body) {
        // The template is bound to the random HTTP port. The body is fetched as text and parsed,
        // so any field can be read whatever type the endpoint returns.
        return JSON.parseObject(rest.postForObject("/json/" + endpoint, body, String.class));
    }

    /**
     * Sends the command as the platform does: a JSONObject parsed from its text.
     */
    static JSONObject socket(JSONObject command) throws Exception {
        // The round trip through JSON text turns the helpers' Java lists and maps into fastjson
        // JSONArray and JSONObject values.
        return send(JSON.parseObject(command.toJSONString()));
    }

    static JSONObject send(Object command) throws Exception {
        // The socket port is fixed at 65433, unlike the random HTTP port, and each command uses a
        // fresh connection. One object is written with Java serialisation, and one UTF string is
        // read back and parsed as JSON.
        try (Socket socket = new Socket("localhost", 65433)) {
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(command);
            oos.flush();
            return JSON.parseObject(new ObjectInputStream(socket.getInputStream()).readUTF());
        }
    }

    static Path dir(String name) throws IOException {
        return Files.createDirectories(WORK.resolve(name));
    }

    static Path remote(String path) {
        // substring(1) drops the leading slash so resolve stays under REMOTE, so "/add/a.txt"
        // gives REMOTE/add/a.txt; an absolute local path used as a target maps the same way.
        return REMOTE.resolve(path.substring(1));
    }

    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returning null instead of throwing lets polling loops treat a file that has not
            // arrived yet as not matching.
            return null;
        }
    }

    static JSONObject mapping(String linkid, Object source, String target) {
        JSONObject m = new JSONObject();
        m.put("linkid", linkid);
        // source accepts a Path and stores its string form, and limitbw is fixed at "0" for every
        // test mapping.
        m.put("source", source.toString());
        m.put("target", target);
        m.put("limitbw", "0");
        return m;
    }

    /**
     * Builds an add request with one conf entry holding the target ip, the login the embedded
     * server accepts and the given mappings. With no mappings, the pathmapping list is empty.
     */
    static JSONObject addReq(String ip, JSONObject... mappings) {
        JSONObject target = new JSONObject();
        target.put("ip", ip);
        target.put("username", "fs");
        target.put("password", "pw");
        JSONObject conf = new JSONObject();
        conf.put("target", target);
        conf.put("pathmapping", Arrays.asList(mappings));
        JSONObject req = new JSONObject();
        req.put("sourceip", "agent");
        req.put("conf", Collections.singletonList(conf));
        return req;
    }

    /**
     * Delete or disable request; flag is "deleteAll" or "stopAll" set true, or null to leave it out.
     */
    static JSONObject confReq(String ip, String flag, String... linkids) {
        // The target carries only the ip. Each linkid becomes an item holding nothing else, and
        // with no linkids pathmapping is left out entirely.
        JSONObject conf = new JSONObject();
        conf.put("target", Collections.singletonMap("ip", ip));
        if (flag != null) {
            conf.put(flag, true);
        }
        if (linkids.length > 0) {
            conf.put("pathmapping", Arrays.stream(linkids).map(id -> Collections.singletonMap("linkid", id)).toArray());
        }
        JSONObject req = new JSONObject();
        req.put("conf", conf);
        return req;
    }

    /**
     * The mapping with this linkid in the mapping file, or null.
     */
    static PathMappingProperties stored(String linkid) {
        // Reads the mapping file from disk on every call, so assertions see what was saved rather
        // than the in-memory state.
        PathPropertiesJson json = JSON.parseObject(read(Paths.get(System.getProperty("sftpJson.path"))), PathPropertiesJson.class);
        for (ConfProperites conf : json.getSftpPropertiesList()) {
            for (PathMappingProperties p : conf.getPathmapping()) {
                if (linkid.equals(p.getLinkid())) {
                    return p;
                }
            }
        }
        return null;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 150 tries, about 15 seconds, then asserts once more so the
        // failure message names what was awaited.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Writes the file, again every two seconds, until the remote copy holds the text: a folder
     * that a new watch loop registers may miss the first write.
     */
    static void writeUntilSynced(Path local, Path remoteFile, String text) throws Exception {
        for (int i = 0; i < 150; i++) {
            // With 100 ms steps, i % 20 writes at 0 s, 2 s, ... 14 s, eight writes in all, within
            // the roughly 15 seconds before failing.
            if (i % 20 == 0) {
                Files.write(local, text.getBytes(StandardCharsets.UTF_8));
            }
            if (text.equals(read(remoteFile))) {
                return;
            }
            Thread.sleep(100);
        }
        fail(local + " did not reach " + remoteFile);
    }
}
