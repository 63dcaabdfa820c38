/*
 * Exercises the running agent end to end: each test registers source-to-target mappings through
 * updateJsonPath, changes files in the source folders, then polls or reads the mapped remote paths
 * to see what arrived. Mappings live in agent state such as the static JsonService.objectMap, and
 * nothing in this class clears them, so every test uses its own mapping names and folders. The
 * last test calls the injected NettyCommon, FileService and FileCompare beans and TarGzService
 * directly instead of sending a command. The bandwidth test times a spefile socket command to
 * compare a limited and an unlimited upload.
 */
package com.example.fsagent;

import com.alibaba.fastjson.JSONObject;
import com.example.fsagent.entity.request.UploadFileReq;
import com.example.fsagent.entity.response.ResultVo;
import com.example.fsagent.service.FileService;
import com.example.fsagent.service.JsonService;
import com.example.fsagent.service.compare.FileCompare;
import com.example.fsagent.tool.TarGzService;
import com.example.fsagent.watch.NettyCommon;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class SyncTest extends AgentTestBase {

    @Autowired
    NettyCommon nettyCommon;

    @Autowired
    FileCompare fileCompare;

    @Autowired
    FileService fileService;

    @Test
    void watchMirrorsNewFolderChangeAndDeleteButNotToADisabledTarget() throws Exception {
        Path src = dir("live-src");
        Path keep = dir("live-src/keep");
        Path gone = dir("live-src/gone");
        JSONObject on = mapping("live-on", src, "/live-on");
        // The limit on the watched mapping slows its uploads, which the batch section below needs
        // so that later changes pile up while slow.bin is still uploading.
        on.put("limitbw", "1");
        // Both mappings watch the same source, and only live-off is disabled, so the final check
        // that /live-off never appears shows that a disabled target gets none of the changes
        // mirrored to live-on.
        post("updateJsonPath", addReq(IP, on, mapping("live-off", src, "/live-off")));
        assertEquals("success", post("disableJsonPath", confReq(IP, null, "live-off")).getString("res"));

        Path file = src.resolve("a.txt");
        writeUntilSynced(file, remote("/live-on/a.txt"), "first");
        // A second write to the same file checks that a change to an existing file is mirrored,
        // not only a creation.
        writeUntilSynced(file, remote("/live-on/a.txt"), "second");
        Files.createDirectory(src.resolve("sub"));
        await("new folder created remotely", () -> Files.isDirectory(remote("/live-on/sub")));
        Files.delete(file);
        await("deleted file removed remotely", () -> !Files.exists(remote("/live-on/a.txt")));

        // changes made while a slow upload runs come in one batch: a folder's change or delete leaves the rest of it
        Path noext = src.resolve("noext");
        writeUntilSynced(noext, remote("/live-on/noext"), "n");
        // Files.write returns the path it wrote, and that path becomes the move source, so
        // slow.bin appears in the watched folder already complete.
        Files.move(Files.write(WORK.resolve("slow.bin"), new byte[3072]), src.resolve("slow.bin"));
        // An existing remote file only shows the upload has begun, so the changes below happen
        // while it is still running.
        await("slow upload started", () -> Files.exists(remote("/live-on/slow.bin")));
        // Setting the folder's time to the epoch changes keep without touching its contents; keep
        // must then stay on the remote side while gone is deleted.
        Files.setLastModifiedTime(keep, FileTime.fromMillis(0));
        Files.delete(gone);
        Files.delete(noext);
        Files.write(src.resolve("after.txt"), "after".getBytes());
        // after.txt is written last, so its arrival means the batch holding the earlier changes
        // has been handled.
        await("change after them synced", () -> "after".equals(read(remote("/live-on/after.txt"))));
        await("file without extension removed", () -> !Files.exists(remote("/live-on/noext")));
        assertFalse(Files.exists(remote("/live-off")));
    }

    @Test
    void sourcesWhereOneNameStartsWithTheOtherEachSyncToTheirOwnTarget() throws Exception {
        // a prefix match goes wrong only where out comes before out2 in objectMap: take names for which it does
        for (int i = 0; i < 20; i++) {
            Path out = dir("sib" + i + "/out");
            Path out2 = dir("sib" + i + "/out2");
            post("updateJsonPath", addReq(IP, mapping("sib-" + i, out, "/sib" + i), mapping("sib2-" + i, out2, "/sib2-" + i)));
            // objectMap's key order decides which source a path-prefix lookup would match first,
            // so the test reads that order rather than assuming it.
            List<String> keys = new ArrayList<>(JsonService.objectMap.keySet());
            // Only pairs where out comes before out2 can show the fault, because "out" is a prefix
            // of "out2"; other pairs are skipped and the loop tries up to 20 fresh names.
            if (keys.indexOf(out.toString()) < keys.indexOf(out2.toString())) {
                writeUntilSynced(out2.resolve("b.txt"), remote("/sib2-" + i + "/b.txt"), "bb");
                writeUntilSynced(out.resolve("a.txt"), remote("/sib" + i + "/a.txt"), "aa");
                // Neither file may show up under the other mapping's target.
                assertFalse(Files.exists(remote("/sib" + i + "/b.txt")));
                assertFalse(Files.exists(remote("/sib2-" + i + "/a.txt")));
                return;
            }
        }
        fail("out never came before out2");
    }

    @Test
    void startDifferenceUploadsTheFixedFilesThatExist() throws Exception {
        // A fixed absolute folder is used, so the first run creates it and later runs reuse it.
        Path home = Paths.get("/home/B");
        if (!Files.exists(home)) {
            // removed when the run ends: deleting the folder a watch loop was started for ends that loop
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(home.toFile())));
        }
        // Gives one top-level file, one nested file and one empty folder, and each must reach
        // /diff.
        Files.createDirectories(home.resolve("123"));
        Files.createDirectories(home.resolve("3"));
        Files.write(home.resolve("1.txt"), "one".getBytes());
        Files.write(home.resolve("123/1.txt"), "inner".getBytes());
        post("updateJsonPath", addReq(IP, mapping("diff-1", home, "/diff")));
        // The remote files are read right after the reply without polling, so this expects
        // startDifference to finish its uploads before it answers.
        JSONObject res = JSONObject.parseObject(rest.getForObject("/json/startDifference", String.class));
        assertEquals("success", res.getString("res"));
        assertEquals("one", read(remote("/diff/1.txt")));
        assertEquals("inner", read(remote("/diff/123/1.txt")));
        assertTrue(Files.isDirectory(remote("/diff/3")));
    }

    @Test
    void bandwidthLimitInDecimalFormSlowsTheUpload() throws Exception {
        Path src = dir("bw-src");
        Files.write(src.resolve("f.bin"), new byte[4096]);
        JSONObject limited = mapping("bw-1", src, "/bw-slow");
        // A decimal limit must be accepted and must still slow the upload, not be dropped.
        limited.put("limitbw", "1.5");
        post("updateJsonPath", addReq(IP, limited, mapping("bw-2", src, "/bw-fast")));

        // Both mappings share one source, and only /bw-slow carries a limit; the unlimited run
        // serves as the baseline.
        long fast = spefileMillis(src, "/bw-fast");
        long slow = spefileMillis(src, "/bw-slow");
        assertEquals(4096, Files.size(remote("/bw-slow/f.bin")));
        // A ratio is checked instead of a fixed time so the test holds on machines of any speed,
        // for example slow 900 ms against fast 150 ms passes because 900 > 600.
        assertTrue(slow > 4 * fast, "limited " + slow + " ms, unlimited " + fast + " ms");
    }

    /**
     * Sends one spefile command for the source's f.bin and returns the wall-clock time until the
     * reply, in milliseconds; for example, 2,500,000,000 ns elapsed gives 2500.
     */
    long spefileMillis(Path src, String target) throws Exception {
        JSONObject req = new JSONObject();
        req.put("cmd", "spefile");
        req.put("methodType", "3");
        req.put("ip", IP);
        req.put("sourceFilePaths", Collections.singletonList(src.resolve("f.bin").toString()));
        // The target is a folder, and the file arrives under it with its own name, as
        // remote("/bw-slow/f.bin") shows.
        req.put("targetFilePaths", Collections.singletonList(target));
        long start = System.nanoTime();
        assertEquals("success", socket(req).getString("res"));
        return (System.nanoTime() - start) / 1_000_000;
    }

    @Test
    void callsNoCommandReachesYet() throws Exception {
        Path src = dir("calls-src");
        Files.write(src.resolve("a.txt"), "aaa".getBytes());
        Files.write(dir("calls-src/sub").resolve("b.txt"), "bb".getBytes());
        post("updateJsonPath", addReq(IP, mapping("calls-1", src, "/calls")));

        UploadFileReq upload = new UploadFileReq();
        upload.setIp(IP);
        upload.setSourcePath(src.toString());
        upload.setTargetPath("/calls-batch");
        // "0000" is the code these ResultVo calls return on success.
        assertEquals("0000", nettyCommon.bacthUploadFile(upload).getCode());
        assertEquals("aaa", read(remote("/calls-batch/a.txt")));
        assertEquals("bb", read(remote("/calls-batch/sub/b.txt")));

        ResultVo names = nettyCommon.getFileNames(src.toString());
        assertEquals("0000", names.getCode());
        assertEquals(2, ((List<?>) names.getData()).size());

        Map<String, Long> sizes = fileService.getSourceFile(src.toString());
        // 5 bytes is "aaa" plus "bb", and a count of 2 shows the file inside sub is included in
        // both totals.
        assertEquals(5L, sizes.get("fileSize"));
        assertEquals(2L, sizes.get("fileTotal"));

        // With "Y" the listed md5 is that of the file's content; with "N" it is left empty, as the
        // next line checks for the nested file.
        assertEquals(DigestUtils.md5DigestAsHex("aaa".getBytes()), snapshot("Y", src).get(src.resolve("a.txt").toString()));
        assertEquals("", snapshot("N", src).get(src.resolve("sub/b.txt").toString()));

        Path flat = dir("tar-in");
        Files.write(flat.resolve("a.txt"), "aaa".getBytes());
        Files.write(flat.resolve("b.txt"), "bb".getBytes());
        Path out = dir("tar-out");
        assertTrue(TarGzService.compressTarGz(flat.toString(), out.toString(), "a.tar.gz"));
        // Compression must not leave its temporary tar in the source folder.
        assertFalse(Files.exists(flat.resolve("temp.tar")));
        Map<String, String> entries = new HashMap<>();
        try (TarInputStream tar = new TarInputStream(new GZIPInputStream(new FileInputStream(out.resolve("a.tar.gz").toFile())))) {
            for (TarEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                // Entry names are stored relative to the compressed folder, with no folder prefix.
                entries.put(e.getName(), StreamUtils.copyToString(tar, StandardCharsets.UTF_8));
            }
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("a.txt", "aaa");
        expected.put("b.txt", "bb");
        // Map equality also rules out extra entries, such as one for the folder itself.
        assertEquals(expected, entries);
    }

    /**
     * path to md5 of each file that quickCompare lists under the folder
     */
    Map<String, String> snapshot(String accurate, Path folder) {
        Map<String, String> md5s = new HashMap<>();
        // Each element of quickCompare's result is a map with the folder under "path" and its
        // files under "list".
        for (Map<?, ?> path : fileCompare.quickCompare(accurate)) {
            // The match is exact string equality, so the folder must be given in the same form it
            // was registered in; no match leaves the result empty.
            if (folder.toString().equals(path.get("path"))) {
                for (Object file : (List<?>) path.get("list")) {
                    // A path listed twice keeps the md5 of its last listing.
                    md5s.put((String) ((Map<?, ?>) file).get("path"), (String) ((Map<?, ?>) file).get("md5"));
                }
            }
        }
        return md5s;
    }
}
