/*
 * Integration tests for the agent's socket commands, each sent as a serialised JSON object on the
 * socket port. A command is a request body with a cmd field added, while a heartbeat uses cmdtype
 * instead. The tests cover the heartbeat, the socket forms of add, disable and delete, uploads of
 * chosen files (spefile), and two reports built from the upload records.
 */
package com.example.fsagent;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketTest extends AgentTestBase {

    static JSONObject command(String cmd, JSONObject body) {
        // cmd is put into the body object itself, so the command name and its fields travel in one
        // JSON object.
        body.put("cmd", cmd);
        return body;
    }

    static JSONObject heart() {
        JSONObject heart = new JSONObject();
        heart.put("cmdtype", "heart");
        return heart;
    }

    @Test
    void heartbeatAnswersOk() throws Exception {
        JSONObject heart = socket(heart());
        assertEquals("00", heart.getString("code"));
        assertEquals("OK", heart.getString("msg"));
    }

    @Test
    void addStopAndSubPathLikeTheirHttpTwins() throws Exception {
        String ip = "127.0.0.7";
        assertEquals("success", socket(command("addpath", addReq(ip, mapping("sock-1", dir("sock"), "/sock")))).getString("res"));
        assertFalse(stored("sock-1").getDisable());
        // stoppath and subpath take the same conf body as the disable and delete endpoints.
        assertEquals("success", socket(command("stoppath", confReq(ip, null, "sock-1"))).getString("res"));
        assertTrue(stored("sock-1").getDisable());
        assertEquals("success", socket(command("subpath", confReq(ip, "deleteAll"))).getString("res"));
        assertNull(stored("sock-1"));
    }

    @Test
    void refusesAnObjectOfAClassOutsideTheAllowedList() throws Exception {
        JSONObject heart = heart();
        // send is called directly, so the TreeMap is not converted to a fastjson type. The test
        // expects the agent to reject that class, which the client sees as an IOException.
        heart.put("extra", new TreeMap<>());
        assertThrows(IOException.class, () -> send(heart));
    }

    @Test
    void spefileUploadsByFolderRegexAndName() throws Exception {
        Path files = dir("spe-files");
        Files.write(files.resolve("a.log"), "A".getBytes());
        Files.write(files.resolve("b.txt"), "B".getBytes());
        Files.write(dir("spe-files/sub").resolve("c.txt"), "C".getBytes());
        // A mapping for IP is stored first. The uploads below come from spe-files, not from
        // spe-src.
        post("updateJsonPath", addReq(IP, mapping("spe-1", dir("spe-src"), "/spe")));

        JSONObject req = new JSONObject();
        req.put("ip", IP);
        req.put("sourceFilePaths", Collections.singletonList(files.toString()));
        req.put("targetFilePaths", Collections.singletonList("/spe1"));
        req.put("methodType", "1");
        // Type 1 copies the folder tree, so a.log and sub/c.txt arrive under /spe1.
        assertEquals("success", socket(command("spefile", req)).getString("res"));
        assertEquals("A", read(remote("/spe1/a.log")));
        assertEquals("C", read(remote("/spe1/sub/c.txt")));

        req.put("targetFilePaths", Collections.singletonList("/spe2"));
        req.put("methodType", "2");
        // The regex must match the whole name, so only a.log is sent and b.txt is not.
        req.put("fileTypes", Collections.singletonList(".*\\.log"));
        assertEquals("success", socket(command("spefile", req)).getString("res"));
        assertEquals("A", read(remote("/spe2/a.log")));
        assertFalse(Files.exists(remote("/spe2/b.txt")));

        req.put("targetFilePaths", Collections.singletonList("/spe3"));
        req.put("methodType", "3");
        // For type 3 the source is the file itself, so only b.txt is sent.
        req.put("sourceFilePaths", Collections.singletonList(files.resolve("b.txt").toString()));
        assertEquals("success", socket(command("spefile", req)).getString("res"));
        assertEquals("B", read(remote("/spe3/b.txt")));
        assertFalse(Files.exists(remote("/spe3/a.log")));
    }

    @Test
    void errFileListsUnsentFilesAndSeccFileLastTimeTheNewestUpload() throws Exception {
        // DateUtil.now() uses the same yyyy-MM-dd HH:mm:ss form as the upload records, so
        // comparing the strings orders the times.
        String start = DateUtil.now();
        Path watched = WORK.resolve("errwatch");
        // old.txt is written before the mapping exists, so it is expected to stay unsent and be
        // listed by errFile.
        Path old = Files.write(watched.resolve("old.txt"), "not sent".getBytes());
        // The target path equals the absolute local path, so remote(sent.toString()) finds the
        // upload under REMOTE.
        post("updateJsonPath", addReq(IP, mapping("err-1", watched, watched.toString())));
        Path sent = watched.resolve("sent.txt");
        writeUntilSynced(sent, remote(sent.toString()), "sent");

        JSONObject err = socket(command("errFile", new JSONObject()));
        assertEquals("success", err.getString("res"));
        // The list holds exactly old.txt, so the uploaded sent.txt must not appear.
        assertEquals(Arrays.asList(old.toString()), err.getJSONArray("data").toJavaList(String.class));

        JSONObject last = socket(command("seccFileLastTime", new JSONObject()));
        assertEquals("success", last.getString("res"));
        // The newest upload time must be no earlier than start, so it comes from this test's
        // upload.
        assertTrue(last.getString("data").compareTo(start) >= 0, last.getString("data"));
    }
}
