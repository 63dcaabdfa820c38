/*
 * Integration tests for adding, deleting and disabling path mappings through the HTTP endpoints,
 * plus direct calls to JsonService's grouping methods. Most tests use their own target ip and
 * linkids so they can share one running agent and mapping file. Results are checked in three views
 * of the same state: the JSON reply, the mapping file on disk through stored, and the static
 * JsonService fields.
 */
package com.example.fsagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.fsagent.configuration.sftp.ConfProperites;
import com.example.fsagent.configuration.sftp.PathMappingProperties;
import com.example.fsagent.service.JsonService;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MappingTest extends AgentTestBase {

    @Autowired
    JsonService jsonService;

    @Test
    void firstMappingOnEmptyConfigAnswersAndSyncs() throws Exception {
        // The list is copied because the delete requests below change the live list while the loop
        // runs.
        List<ConfProperites> confs = new ArrayList<>(JsonService.pathPropertiesJson.getSftpPropertiesList());
        for (ConfProperites conf : confs) {
            // A deleteAll per ip empties the configuration, so the add below runs against an empty
            // list.
            post("DeleteJsonPath", confReq(conf.getTarget().getIp(), "deleteAll"));
        }
        assertTrue(JsonService.pathPropertiesJson.getSftpPropertiesList().isEmpty());
        Path src = dir("add-src");
        // The test fails after 60 seconds if adding the first mapping to an empty configuration
        // blocks, instead of hanging the run.
        JSONObject res = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> post("updateJsonPath", addReq(IP, mapping("add-1", src, "/add"))));
        assertEquals("success", res.getString("res"));
        assertEquals("/add", stored("add-1").getTarget());
        // Proves the new mapping watches src and uploads through the embedded server.
        writeUntilSynced(src.resolve("a.txt"), remote("/add/a.txt"), "hello");
    }

    @Test
    void deleteByLinkidAloneThenAll() throws Exception {
        // Its own ip keeps this test's mappings apart from the others.
        String ip = "127.0.0.8";
        post("updateJsonPath", addReq(ip, mapping("del-1", dir("del-1"), "/d1"), mapping("del-2", dir("del-2"), "/d2")));
        // no deleteAll flag, and the item carries its linkid alone
        assertEquals("success", post("DeleteJsonPath", confReq(ip, null, "del-1")).getString("res"));
        // a linkid that is not stored refuses the whole request
        assertEquals("删除内容不存在", post("DeleteJsonPath", confReq(ip, null, "del-2", "del-x")).getString("msg"));
        // del-2 is still stored after the refused request, so a refusal changes nothing.
        assertNull(stored("del-1"));
        assertNotNull(stored("del-2"));
        // pathMap keys join ip, source and target with underscores, as the grouping test below
        // shows; the deleted mapping's key must be gone.
        assertFalse(JsonService.pathMap.containsKey(ip + "_" + WORK.resolve("del-1") + "_/d1"));
        // deleteAll with no pathmapping list removes the rest.
        assertEquals("success", post("DeleteJsonPath", confReq(ip, "deleteAll")).getString("res"));
        assertNull(stored("del-2"));
    }

    @Test
    void disableByLinkidAloneThenAllWithoutList() throws Exception {
        String ip = "127.0.0.9";
        post("updateJsonPath", addReq(ip, mapping("dis-1", dir("dis-1"), "/s1"), mapping("dis-2", dir("dis-2"), "/s2")));
        assertEquals("success", post("disableJsonPath", confReq(ip, null, "dis-1")).getString("res"));
        assertEquals("禁用内容不存在", post("disableJsonPath", confReq(ip, null, "dis-2", "dis-x")).getString("msg"));
        // Disabling keeps the mapping stored and only sets its flag.
        assertTrue(stored("dis-1").getDisable());
        assertFalse(stored("dis-2").getDisable());
        // stopAll with no list disables every remaining mapping of the ip.
        assertEquals("success", post("disableJsonPath", confReq(ip, "stopAll")).getString("res"));
        assertTrue(stored("dis-2").getDisable());
    }

    @Test
    void updateRefusesBadRequestsAndKeepsTheFile() throws Exception {
        String ip = "127.0.0.6";
        Path a = dir("ref-a");
        Path b = dir("ref-b");
        post("updateJsonPath", addReq(ip, mapping("ref-1", a, "/r1")));

        JSONObject noSourceip = addReq(ip, mapping("ref-2", b, "/r2"));
        // A single space counts as a blank sourceip.
        noSourceip.put("sourceip", " ");
        JSONObject noConf = addReq(ip);
        noConf.put("conf", Collections.emptyList());
        JSONObject unreachable = mapping("ref-4", b, "/r4");
        unreachable.put("isconnect", "Y");
        // Each key is the expected message, so every case asserts res "false" and exactly that
        // msg.
        Map<String, JSONObject> refusals = new HashMap<>();
        refusals.put("sourceip is null or '' ", noSourceip);
        refusals.put("conf is null", noConf);
        // An empty linkid makes the request invalid.
        refusals.put("请求数据有误", addReq("127.0.0.5", mapping("", b, "/r2")));
        refusals.put("添加内容重复", addReq("127.0.0.5", mapping("ref-3", a, "/r2"), mapping("ref-3", b, "/r3")));
        // ref-5 reuses source a and target /r1, already stored for this ip as ref-1, so a repeated
        // path pair is refused even under a new linkid.
        refusals.put("请勿重复添加", addReq(ip, mapping("ref-5", a, "/r1")));
        refusals.put("连通性验证失败", addReq("127.0.0.2", unreachable));
        for (Map.Entry<String, JSONObject> refusal : refusals.entrySet()) {
            JSONObject res = post("updateJsonPath", refusal.getValue());
            assertEquals("false", res.getString("res"), refusal.getKey());
            assertEquals(refusal.getKey(), res.getString("msg"));
        }
        // A stored linkid is refused even when its paths are new.
        JSONObject sameLinkidStored = addReq(ip, mapping("ref-1", b, "/r9"));
        assertEquals("请勿重复添加", post("updateJsonPath", sameLinkidStored).getString("msg"));
        // Two new linkids with the same source and target in one request count as repeated
        // content.
        JSONObject samePathTwice = addReq(ip, mapping("ref-6", b, "/r6"), mapping("ref-7", b, "/r6"));
        assertEquals("添加内容重复", post("updateJsonPath", samePathTwice).getString("msg"));
        for (String linkid : new String[]{"ref-2", "ref-3", "ref-4", "ref-5", "ref-6", "ref-7"}) {
            assertNull(stored(linkid), linkid);
        }
        // Only ref-1's key for this ip is left in pathMap, so no refused request left entries
        // behind.
        assertEquals(1, JsonService.pathMap.keySet().stream().filter(k -> k.startsWith(ip)).count());

        // the stored ip merges before the new ip is refused: nothing of it is kept, not even by the next save
        JSONObject twoIps = addReq(ip, mapping("ref-8", b, "/r8"));
        // The second conf entry, for another ip with an empty linkid, makes the request invalid
        // after the first entry has been handled.
        twoIps.put("conf", Arrays.asList(twoIps.getJSONArray("conf").get(0), addReq("127.0.0.3", mapping("", b, "/r3")).getJSONArray("conf").get(0)));
        assertEquals("请求数据有误", post("updateJsonPath", twoIps).getString("msg"));
        // The next successful save must not write the refused ref-8 along with it.
        assertEquals("success", post("updateJsonPath", addReq(ip, mapping("ref-9", b, "/r10"))).getString("res"));
        assertNull(stored("ref-8"));
    }

    @Test
    void deleteAndDisableRefuseALinkidListedTwice() throws Exception {
        String ip = "127.0.0.4";
        post("updateJsonPath", addReq(ip, mapping("twice-1", dir("twice"), "/t")));
        // One linkid listed twice is refused by both delete and disable.
        assertEquals("删除内容重复", post("DeleteJsonPath", confReq(ip, null, "twice-1", "twice-1")).getString("msg"));
        assertEquals("禁用内容重复", post("disableJsonPath", confReq(ip, null, "twice-1", "twice-1")).getString("msg"));
        // Neither refused request changed the stored mapping.
        assertNotNull(stored("twice-1"));
        assertFalse(stored("twice-1").getDisable());
    }

    @Test
    void objectMapAndPathMapGroupSourcesByIpAndTarget() {
        // fastjson accepts the single-quoted text. The third conf has no target, and both methods
        // are expected to skip it.
        List<ConfProperites> confs = JSON.parseArray("["
                + "{'target':{'ip':'ip1'},'pathmapping':[{'source':'/data','target':'/a'},{'source':'/data','target':'/b','disable':true}]},"
                + "{'target':{'ip':'ip2'},'pathmapping':[{'source':'/data','target':'/c'},{'source':'/logs','target':'/l','limitbw':'2'}]},"
                + "{'pathmapping':[{'source':'/skipped','target':'/x'}]}]", ConfProperites.class);

        // objectMap groups by source path, then by ip, into a set of single-entry maps from target
        // to disable flag, with a missing disable reading as false. Here /data holds ip1 with /a
        // and /b, and ip2 with /c.
        Map<String, Object> objectMap = jsonService.getObjectMap(confs);
        assertEquals(new HashSet<>(Arrays.asList("/data", "/logs")), objectMap.keySet());
        Map<?, ?> data = (Map<?, ?>) objectMap.get("/data");
        assertEquals(new HashSet<>(Arrays.asList(
                Collections.singletonMap("/a", false), Collections.singletonMap("/b", true))), data.get("ip1"));
        assertEquals(Collections.singleton(Collections.singletonMap("/c", false)), data.get("ip2"));
        // /logs appears only under ip2.
        assertNull(((Map<?, ?>) objectMap.get("/logs")).get("ip1"));

        Map<String, PathMappingProperties> pathMap = jsonService.getPathMap(confs);
        // One key per mapping in the form ip_source_target, disabled ones included; the conf
        // without a target yields none.
        assertEquals(new HashSet<>(Arrays.asList("ip1_/data_/a", "ip1_/data_/b", "ip2_/data_/c", "ip2_/logs_/l")), pathMap.keySet());
        // The value is the mapping itself, with its limitbw kept.
        assertEquals("2", pathMap.get("ip2_/logs_/l").getLimitbw());
    }
}
