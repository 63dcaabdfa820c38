/*
 * Keeps a JSON file of SFTP sync settings in step with memory: each entry names a target host IP
 * and a list of source-to-target directory mappings, each with a linkid, a disable flag and an
 * isconnect marker. jsonInit parses the file into the static pathPropertiesJson and builds two
 * lookup maps from it: objectMap groups targets by source directory and IP, and pathMap keys each
 * mapping by ip_source_target. The add, delete and disable methods check a request, change the
 * settings, write the whole file again, rebuild both maps, have SftpService rebuild its
 * connections and register every source directory with WatchService. The three change methods are
 * synchronized and read pathPropertiesJson, so jsonInit must have loaded it first.
 */
package com.example.fsagent.service;

import com.alibaba.fastjson.JSON;
import com.example.fsagent.configuration.sftp.ConfDeleteProperites;
import com.example.fsagent.configuration.sftp.ConfDisableProperites;
import com.example.fsagent.configuration.sftp.ConfProperites;
import com.example.fsagent.configuration.sftp.PathMappingProperties;
import com.example.fsagent.entity.json.PathPropertiesJson;
import com.example.fsagent.entity.json.SftpDto;
import com.example.fsagent.entity.json.SftpListDto;
import com.example.fsagent.entity.request.PathAddJsonReq;
import com.example.fsagent.entity.request.PathDeleteJsonReq;
import com.example.fsagent.entity.request.PathDisableJsonReq;
import com.example.fsagent.entity.response.AjaxResult;
import com.example.fsagent.utils.ListUtil;
import com.example.fsagent.utils.SFTPUtils;
import com.example.fsagent.utils.StringUtil;
import com.example.fsagent.watch.WatchService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring makes one instance of this bean, so the synchronized change methods hold one lock for
 * every caller, while the static settings fields are open to any class.
 */
@Service
public class JsonService {
    private final Logger log = LoggerFactory.getLogger(JsonService.class);

    /**
     * Path of the JSON settings file; jsonInit reads it and every successful change overwrites it
     * with the full settings.
     */
    @Value("${sftpJson.path}")
    private String sftpJsonPath;
    /**
     * Used after each change to rebuild SFTP connections, and by isConnect to open a connection
     * for a host not yet connected.
     */
    @Autowired
    private SftpService sftpService;
    /**
     * Gets each source directory key of objectMap after a change, so file events under those
     * directories are watched.
     */
    @Autowired
    private WatchService watchService;


    //json 配置数据,全局
    public static PathPropertiesJson pathPropertiesJson = null;
    //key-目录  v-具体同步目标地址IP
    public static Map<String, Object> objectMap = null;
    //json 配置数据,全局 key-ip_source_target
    public static Map<String, PathMappingProperties> pathMap = null;
    /*
 这个方法用来初始化 数据配置信息
     */
    public void jsonInit() {
        // Loads the settings once and fills all three static fields. Any IOException while opening
        // or reading the file is logged, and the fields keep their old values, which are null on a
        // first start.
        try {
            //读取磁盘文件
            //读取文件的流
            File file = new File(sftpJsonPath);
            InputStream input = new FileInputStream(file);
            // Reads the whole file into one string before parsing, so a file that is empty or cut
            // short fails at parse time, not while reading.
            String stringByInputStream = StringUtil.getStringByInputStream(input);
            //解析JSON文件
            pathPropertiesJson = JSON.parseObject(stringByInputStream, PathPropertiesJson.class);
            //获取配置信息
            List<ConfProperites> confProperites = pathPropertiesJson.getSftpPropertiesList();
            //获取需要注册的目录名
            objectMap = this.getObjectMap(confProperites);
            //初始化加载拼接的sftp配置Map<ip+"_"+source+"_"+target
            pathMap = this.getPathMap(confProperites);

            //日志数据
            log.info("初始化时需要加载的系统配置:{}", pathPropertiesJson.toString());
            log.info("初始化时需要注册的目录:{}", objectMap.toString());
            log.info("初始化时pathMap:{}", pathMap.toString());
            input.close();
        } catch (IOException e) {
            // The cause is only logged; jsonInit does not rethrow, so callers cannot tell whether
            // loading worked.
            log.error("链路配置信息初始化异常信息:" + e);
            e.printStackTrace();
        }

    }

    /**
     * 初始化时获取目录名
     *
     * @param confProperites
     * @return
     */
    public Map<String, Object> getObjectMap(List<ConfProperites> confProperites) {
        // Builds source -> (ip -> set of {target: disabled}) from the entries. For example, hostA
        // with mappings /data/a->/bak/a (disable null) and /data/a->/bak/b (disable true) gives
        // {"/data/a": {"hostA": [{"/bak/a": false}, {"/bak/b": true}]}}. A second host with the
        // same source adds its own ip key under "/data/a". A null list gives an empty map, and
        // entries with a null target are skipped.
        Map<String, Object> map = new HashMap<>();
        if (confProperites != null) {
            for (ConfProperites c : confProperites) {
                if (c.getTarget() != null) {
                    String ip = c.getTarget().getIp();
                    List<PathMappingProperties> mappingPropertiesList = c.getPathmapping();
                    Set<Object> objectSet = new HashSet<>();
                    Map<String, Object> pathMap = new HashMap<>();
                    // The pathmapping list of any entry with a target must not be null, because
                    // the loop reads it directly.
                    for (PathMappingProperties p : mappingPropertiesList) {
                        Map<String, Object> targetMap = new HashMap<>();
                        // The source directory is already a key, from this entry or an earlier
                        // one, so the new target goes into the nested map stored there and not
                        // into targetMap.
                        if (map.get(p.getSource()) != null) {
                            // 拿到source 目录
                            Map<String, Object> ipMap = (Map<String, Object>) map.get(p.getSource());
                            // 转Map<String,Object>  拿到ip对应的集合
                            if (ipMap.get(ip) != null) {
                                // This set is the one held inside the result map, so adding to it
                                // changes the result in place with no put needed.
                                objectSet = (Set<Object>) ipMap.get(ip);
                                pathMap = new HashMap<>();
                                // 添加禁用标志位 key-target,v-disable
                                pathMap.put(p.getTarget(), this.isTrue(p.getDisable()));
                                // The set holds HashMaps, which compare by content, so two
                                // mappings with the same source, IP, target and disable flag end
                                // up as a single element.
                                objectSet.add(pathMap);
                            } else {
                                objectSet = new HashSet<>();
                                pathMap = new HashMap<>();
                                // 添加禁用标志位 key-target,v-disable
                                pathMap.put(p.getTarget(), this.isTrue(p.getDisable()));
                                objectSet.add(pathMap);
                                // The source exists but this IP has no set yet; the new set is
                                // attached to the existing inner map for that source.
                                ipMap.put(ip, objectSet);
                            }
                        } else {
                            // 加入新的目标集合
                            objectSet = new HashSet<>();
                            pathMap = new HashMap<>();
                            // 添加禁用标志位 key-target,v-disable
                            pathMap.put(p.getTarget(), this.isTrue(p.getDisable()));
                            objectSet.add(pathMap);
                            // 没有时放进去
                            targetMap.put(ip, objectSet);
                            // First time this source appears: a fresh ip -> set map becomes its
                            // value.
                            map.put(p.getSource(), targetMap);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取拼接Map,初始化时供watchService使用
     *
     * @param confProperites
     * @return
     */
    public Map<String, PathMappingProperties> getPathMap(List<ConfProperites> confProperites) {
        // Flattens every mapping under the key ip + "_" + source + "_" + target; hostA with
        // /data/a->/bak/a gives "hostA_/data/a_/bak/a". When two mappings give the same key, the
        // later one in list order replaces the earlier. Entries with a null target are skipped.
        Map<String, PathMappingProperties> map = new HashMap<>();
        if (confProperites != null) {
            for (ConfProperites c : confProperites) {
                if (c.getTarget() != null) {
                    String ip = c.getTarget().getIp();
                    List<PathMappingProperties> mappingPropertiesList = c.getPathmapping();
                    for (PathMappingProperties p : mappingPropertiesList) {
                        String source = p.getSource();
                        String target = p.getTarget();
                        String key = ip + "_" + source + "_" + target;
                        map.put(key, p);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 判断禁用标志位
     *
     * @param flag
     * @return
     */
    public Boolean isTrue(Boolean flag) {
        // Reads a nullable Boolean as a plain flag: only Boolean.TRUE gives true, and both null
        // and false give false.
        if (flag != null && flag == true) {
            return true;
        }
        return false;
    }

    /**
     * 该ip下已保存映射的linkid
     */
    private Set<String> getLinkids(List<ConfProperites> confProperites, String ip) {
        // Collects the linkids of every mapping under every entry whose target IP equals ip, so
        // entries that repeat an IP are merged. An unknown IP gives an empty set, which makes
        // every requested linkid fail the existence checks in delete and disable. Each entry must
        // have a non-null target and pathmapping.
        return confProperites.stream().filter(c -> c.getTarget().getIp().equals(ip))
                .flatMap(c -> c.getPathmapping().stream()).map(PathMappingProperties::getLinkid).collect(Collectors.toSet());
    }

    /**
     * 修改json配置,新功能添加
     *
     * @param pathAddJsonReq
     * @return
     */
    public synchronized AjaxResult updateJsonPath(PathAddJsonReq pathAddJsonReq) throws IOException {
        // Adds mappings in two passes. First it goes over the stored entries whose IP appears in
        // the request and appends the new mappings to them. Then it appends any request entries
        // whose IP was not found. Every check runs before the file is written, and the first
        // failure returns res "false" with a message.
        AjaxResult ajaxResult = new AjaxResult();
        boolean isSuccess = true;
        //1.获取新增的数据
        List<ConfProperites> confList = pathAddJsonReq.getConf();
        // The source IP is trimmed first, so a value of only whitespace counts as blank and is
        // rejected.
        String sourceip = pathAddJsonReq.getSourceip();
        if (sourceip != null) {
            sourceip = sourceip.trim();
        }
        if (sourceip == null || sourceip.equals("")) {
            ajaxResult.setRes("false");
            ajaxResult.setMsg("sourceip is null or '' ");
            return ajaxResult;
        }
        if (confList == null || confList.isEmpty()) {
            ajaxResult.setRes("false");
            ajaxResult.setMsg("conf is null");
            return ajaxResult;
        }
        //2.创建服务对象
        log.info("JsonService------updateJsonPath---running--sftpJsonPath:{}--pathAddJsonReq:{}", sftpJsonPath, pathAddJsonReq.toString());
        File file = new File(sftpJsonPath);
        ObjectMapper objectMapper = new ObjectMapper();
        //3.获取新增之前的json对象的副本:校验全部通过、写入文件后才替换全局配置
        PathPropertiesJson pathPropertiesJson = JSON.parseObject(JSON.toJSONString(this.pathPropertiesJson), PathPropertiesJson.class);
        //列表为空时,添加时不会用到原数据
        List<ConfProperites> sftpPropertiesList = pathPropertiesJson.getSftpPropertiesList();
        // Number of entries stored before this add. A zero here makes the registration loop below
        // start watching through initNull and not through fileRegister.
        int size = 0;
        if (sftpPropertiesList != null) {
            size = sftpPropertiesList.size();
        } else {
            sftpPropertiesList = new ArrayList<>();
        }
        Map<String, ConfProperites> map = new HashMap<>();
        // Request entries are indexed by target IP. If two request entries share an IP, the later
        // one replaces the earlier and only its mappings are added. Each request entry must have a
        // non-null target.
        for (ConfProperites conf : confList) {
            map.put(conf.getTarget().getIp(), conf);
        }
        if (sftpPropertiesList != null) {
            //4.检验列表中有相同的Ip,有相同的Ip就向原来的pathmappings列表添加
            for (ConfProperites properites : sftpPropertiesList) {
                //目标不能为空
                if (properites.getTarget() == null) {
                    // A stored entry with no target stops the whole request before anything
                    // changes.
                    ajaxResult.setRes("false");
                    ajaxResult.setMsg("数据有误");
                    log.info("JsonService------updateJsonPath---target is null");
                    return ajaxResult;
                }
                log.info("JsonService------updateJsonPath---ip:{}", properites.getTarget().getIp());
                // The stored entry's IP is looked up among the request IPs; a match means the
                // request's mappings are appended to this stored entry.
                ConfProperites c = map.get(properites.getTarget().getIp());
                //本次请求不涉及该ip时跳过
                if (c == null) {
                    continue;
                }
                List<PathMappingProperties> confPathmapping = c.getPathmapping();
                //检验一下linkid做验空操作
                List<PathMappingProperties> filterId = confPathmapping.stream().filter(s -> s.getLinkid() == null || s.getLinkid().isEmpty()).collect(Collectors.toList());
                // Every new mapping needs a non-empty linkid; one null or "" rejects the whole
                // request.
                if (filterId.size() > 0) {
                    ajaxResult.setRes("false");
                    ajaxResult.setMsg("请求数据有误");
                    log.info("JsonService------updateJsonPath---linkid contains null:{}", confPathmapping.toString());
                    return ajaxResult;
                }
                //验验证一下linkid是否重复
                List<PathMappingProperties> distinctId = confPathmapping
                        .stream()
                        .collect(Collectors.collectingAndThen(Collectors
                                .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLinkid()))), ArrayList::new));
                // The TreeSet compares by linkid alone, so copies fall out: linkids [L1, L2, L1]
                // give a set of 2 against a list of 3, and the request is rejected.
                if (confPathmapping.size() != distinctId.size()) {
                    ajaxResult.setRes("false");
                    ajaxResult.setMsg("添加内容重复");
                    log.info("JsonService------updateJsonPath---linkid repeat:{}", confPathmapping.toString());
                    return ajaxResult;
                }
                //检验data 中source+target是否重复
                List<PathMappingProperties> distinctPath = confPathmapping
                        .stream()
                        .collect(Collectors.collectingAndThen(Collectors
                                .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getSource() + ";" + o.getTarget()))), ArrayList::new));
                // Same trick with the key source + ";" + target, so two mappings with the same
                // pair but different linkids are still rejected as repeats.
                if (confPathmapping.size() != distinctPath.size()) {
                    ajaxResult.setRes("false");
                    ajaxResult.setMsg("添加内容重复");
                    log.info("JsonService------updateJsonPath---source+target repeat:{}", confPathmapping.toString());
                    return ajaxResult;
                }
                //获取旧数据列表
                List<PathMappingProperties> confProperitesPathmapping = properites.getPathmapping();
                //验证本次添加的内容在旧数据中是否已存在:Source和Target相同或linkid相同,任意一个存在就报错
                for (PathMappingProperties pathMapping : confPathmapping) {
                    // Each new mapping is matched against the stored ones twice: once by the
                    // source and target pair, and once by linkid alone. A hit on either rejects
                    // the request.
                    List<PathMappingProperties> filter = confProperitesPathmapping.stream().filter(s -> s.getSource().equals(pathMapping.getSource()) && s.getTarget().equals(pathMapping.getTarget())).collect(Collectors.toList());
                    //linkid保证唯一
                    List<PathMappingProperties> filterLinkid = confProperitesPathmapping.stream().filter(s -> s.getLinkid().equals(pathMapping.getLinkid())).collect(Collectors.toList());
                    // A clash with stored data is reported before any connection check runs for
                    // this mapping.
                    if (filter.size() > 0 || filterLinkid.size() > 0) {
                        //如果存在filter列表表数不为0,异常返回信息
                        ajaxResult.setRes("false");
                        ajaxResult.setMsg("请勿重复添加");
                        log.info("JsonService------updateJsonPath---source+target exit; linkId:{}--source:{}--target:{}", pathMapping.getLinkid(), pathMapping.getSource(), pathMapping.getTarget());
                        return ajaxResult;
                    } else {
                        // Only the exact string "Y" starts the connection check. It can open an
                        // SFTP session and create the remote target directory before the rest of
                        // the request is checked.
                        if (pathMapping.getIsconnect() != null && pathMapping.getIsconnect().equals("Y")) {
                            isSuccess = this.isConnect(properites, pathMapping.getSource(), pathMapping.getTarget());
                            if (!isSuccess) {
                                log.info("JsonService------updateJsonPath---isConnect error--source:{},target:{}", pathMapping.getSource(), pathMapping.getTarget());
                                ajaxResult.setRes("false");
                                ajaxResult.setMsg("连通性验证失败");
                                return ajaxResult;
                            }
                        }
                    }
                }
                // The list returned by ListUtil.pathMappingDis, built from the new and the stored
                // mappings, becomes this entry's mapping list in the working copy.
                List<PathMappingProperties> ords = ListUtil.pathMappingDis(confPathmapping, confProperitesPathmapping);
                //最后向列表中添加
                properites.setPathmapping(ords);

                // Removing the IP leaves in map only the IPs with no stored entry. It also means a
                // later stored entry with the same IP finds no match and is skipped.
                map.remove(properites.getTarget().getIp());
            }
        }
        //5.剩余的为新的ip,校验后添加
        for (Map.Entry<String, ConfProperites> entry : map.entrySet()) {
            // The IPs left here are new. They get the same empty, duplicate and connection checks,
            // but nothing stored can clash with them.
            log.info("JsonService------updateJsonPath---ip:{}", entry.getKey());
            ConfProperites d = entry.getValue();
            List<PathMappingProperties> confPathmapping = d.getPathmapping();
            //检验一下linkid
            List<PathMappingProperties> filterId = confPathmapping.stream().filter(s -> s.getLinkid() == null || s.getLinkid().isEmpty()).collect(Collectors.toList());
            // Same empty-linkid rule as for stored IPs.
            if (filterId.size() > 0) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("请求数据有误");
                log.info("JsonService------updateJsonPath---linkid contains null:{}", confPathmapping.toString());
                return ajaxResult;
            }
            //验验证一下linkid是否重复
            List<PathMappingProperties> distinctId = confPathmapping
                    .stream()
                    .collect(Collectors.collectingAndThen(Collectors
                            .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLinkid()))), ArrayList::new));
            if (confPathmapping.size() != distinctId.size()) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("添加内容重复");
                log.info("JsonService------updateJsonPath---linkid repeat:{}", confPathmapping.toString());
                return ajaxResult;
            }
            //检验data 中source+target是否重复
            List<PathMappingProperties> distinctPath = confPathmapping
                    .stream()
                    .collect(Collectors.collectingAndThen(Collectors
                            .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getSource() + ";" + o.getTarget()))), ArrayList::new));
            if (confPathmapping.size() != distinctPath.size()) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("添加内容重复");
                log.info("JsonService------updateJsonPath---source+target repeat:{}", confPathmapping.toString());
                return ajaxResult;
            }

            // Connection checks run only once all checks for this entry have passed, and the entry
            // is appended only if every "Y" mapping connects.
            for (PathMappingProperties pathMapping : confPathmapping) {
                if (pathMapping.getIsconnect() != null && pathMapping.getIsconnect().equals("Y")) {
                   isSuccess = this.isConnect(d, pathMapping.getSource(), pathMapping.getTarget());
                    if (!isSuccess) {
                        log.info("JsonService------updateJsonPath---isConnect error--source:{},target:{}", pathMapping.getSource(), pathMapping.getTarget());
                        ajaxResult.setRes("false");
                        ajaxResult.setMsg("连通性验证失败");
                        return ajaxResult;
                    }
                }
            }
            //没有，新的就到原来的配置Json json 对象属性直接添加进去
            sftpPropertiesList.add(d);
        }
        // The root object written to disk is new. It takes the trimmed sourceip from the request
        // in place of any stored one, and the list holds the merged and new entries.
        PathPropertiesJson sftpPropertiesJson2 = new PathPropertiesJson();
        sftpPropertiesJson2.setSourceip(sourceip);
        sftpPropertiesJson2.setSftpPropertiesList(sftpPropertiesList);
        // The file is parsed with fastjson but written with Jackson, so its field names come from
        // what Jackson sees on PathPropertiesJson.
        String s = objectMapper.writeValueAsString(sftpPropertiesJson2);
        //6.写字符串到文件
        FileOutputStream fos = new FileOutputStream(file);
        // The file is truncated on open and written in the platform default charset. An
        // IOException here leaves the in-memory settings unchanged, because the static fields are
        // replaced only after this point.
        fos.write(s.getBytes());
        fos.close();
        //重新加载配置
        this.pathPropertiesJson = sftpPropertiesJson2;
        // Both lookup maps are rebuilt from the new list, so objectMap and pathMap always match
        // what was just written.
        List<ConfProperites> sftpPropertiesList1 = sftpPropertiesJson2.getSftpPropertiesList();
        //获取需要注册的目录名
        this.objectMap = this.getObjectMap(sftpPropertiesList1);
        //获取拼接的json配置
        this.pathMap = this.getPathMap(sftpPropertiesList1);

        log.info("updateJsonPath_需要加载的系统配置:{}", sftpPropertiesJson2.toString());
        log.info("updateJsonPath_需要注册的目录:{}", this.objectMap.toString());
        log.info("updateJsonPath_需要加载的pathMap:{}", this.pathMap.toString());
        //更新sftp连接
        sftpService.sftpInit();
        //注册目录
        log.info("updateJsonPath_刷新sftpl连接:" + String.valueOf(SftpService.sftpListDto.getSftpDtoList()));
        // Every source directory in the rebuilt map is registered, including ones that were
        // already watched before this call.
        Map<String, Object> map1 = this.objectMap;
        int i = 0;
        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            try {
                // Only when the settings had no entries before this call, the first directory goes
                // through initNull, which the comment says sets up the watch service and its
                // thread. Every other directory uses fileRegister on the shared
                // WatchService.watchService.
                if (size == 0 && i == 0) {
                    //初始为空时,注册需要用服务,创建线程
                    watchService.initNull(entry.getKey(), WatchService.watchService);
                } else {
                    WatchService.fileRegister(entry.getKey(), WatchService.watchService);
                }
                i++;
            } catch (Exception e) {
                // A failed registration is logged and the loop goes on to the next directory; the
                // add still reports success.
                log.error("updateJsonPath_注册_watchservice异常信息:{}", e);
            }
        }
        // Success means the file and the in-memory maps were updated. It does not mean every
        // directory was registered.
        ajaxResult.setRes("success");
        return ajaxResult;
    }

    /**
     * 验证连通性,ip_source 已注册,
     * 没注册注册
     *
     * @param properites
     * @param source
     * @param target
     * @return
     */
    public boolean isConnect(ConfProperites properites, String source, String target) {
        // Returns whether the target host can be reached and target exists there. If the host has
        // no connection, sftpService.sftpOne is called and a result of 0 means failure. For each
        // connection that matches the IP, the target directory is checked and created if missing.
        // Any exception gives false.
        boolean returnBoolean = true;
        String ip = properites.getTarget().getIp();
        List<SftpDto> sftpDtoList = new ArrayList<>();
        try {
            SftpListDto sftpListDto = SftpService.sftpListDto;
            // With no connection list at all, sftpDtoList stays the empty list made above, so the
            // directory loop below does nothing and the sftpOne result decides the outcome.
            if (sftpListDto == null) {
                //连接初始化
                int size = sftpService.sftpOne(properites);
                if (size == 0) {
                    return false;
                }
            } else {
                sftpDtoList = sftpListDto.getSftpDtoList();
                // The host counts as connected if any connection record has the same IP; only when
                // none does is a new connection opened.
                if (!sftpDtoList.stream().filter(item -> item.getIp().equals(ip)).findAny().isPresent()) {
                    int size = sftpService.sftpOne(properites);
                    if (size == 0) {
                        return false;
                    }
                }
            }
            //列队中可能缺少此目录
            for (SftpDto sftpDto : sftpDtoList) {
                // Only records whose IP matches the target host are used to check the directory.
                String ip1 = sftpDto.getIp();
                SFTPUtils sftp = sftpDto.getSftpUtils();
                //通过ip判断，如果通过就验证文件目录
                if (ip.equals(ip1)) {
                    //根据path判断远程目录文件是否存在,如果不存在就新建
                    ChannelSftp channelSft = sftpDto.getChanMap().get(ip);
                    // The channel is found in the record's chanMap by the same IP key.
                    boolean dirExist = SFTPUtils.isDirExist(channelSft, target);
                    log.info("ip_source_target_isconnect,ip:{},source:{},target:{}", ip, source, target);
                    if (!dirExist) {
                        // The result of creating the directory becomes the result; when several
                        // records share the IP, the last creation decides.
                        returnBoolean = sftp.createDirectory(channelSft, target);
                    }
                }
            }
        } catch (Exception e) {
            log.error("验证连通性异常信息:{}", e);
            // Any failure, such as a missing channel or an SFTP error, is logged and reported as
            // not connected, never thrown.
            returnBoolean = false;
        }
        return returnBoolean;
    }

    /**
     * 删除json数据配置
     */
    public synchronized AjaxResult deleteJsonPath(PathDeleteJsonReq pathDeleteJsonReq) throws IOException {
        // Removes either every entry for one target IP, or chosen mappings under that IP by
        // linkid. It changes the shared settings object directly, writes it to disk, then rebuilds
        // the maps, connections and watch registrations as add does.
        AjaxResult ajaxResult = new AjaxResult();
        //1.请求数据验证
        ConfDeleteProperites conf = pathDeleteJsonReq.getConf();
        // conf must be present, and its target must be non-null because its IP is read in any
        // case.
        if (conf == null) {
            ajaxResult.setRes("false");
            ajaxResult.setMsg("conf is null");
            return ajaxResult;
        }
        //2.删除数据
        log.info("JsonService------deleteJsonPath---running--sftpJsonPath:{}--pathDeleteJsonReq:{}", sftpJsonPath, pathDeleteJsonReq.toString());
        File file = new File(sftpJsonPath);
        ObjectMapper objectMapper = new ObjectMapper();
        //3.获取修改之前的json对象
        PathPropertiesJson pathPropertiesJson = this.pathPropertiesJson;
        // This is the live list held by the static settings, so the removals below change the
        // in-memory settings at once.
        List<ConfProperites> sftpPropertiesList = pathPropertiesJson.getSftpPropertiesList();
        // deleteAll must be exactly TRUE; null or false means only the listed linkids are removed.
        boolean flag = this.isTrue(conf.getDeleteAll());
        String ip = conf.getTarget().getIp();
        if (flag) {
            //删除该ip下所有数据
            for (int i = 0; i < sftpPropertiesList.size(); i++) {
                // Stepping i back after a removal makes sure the next element, now moved into slot
                // i, is checked too. With [A, A, B] and ip A: remove at 0, step back, remove the
                // new slot 0, then B stays.
                if (sftpPropertiesList.get(i).getTarget().getIp().equals(ip)) {
                    sftpPropertiesList.remove(i);
                    i--;
                }
            }
        } else {
            // Only the key (linkid) is used for matching. The stored value is the target path.
            Map<String, Object> map = new HashMap<>();
            List<PathMappingProperties> pathMappingPropertiesList = conf.getPathmapping();
            // Duplicate linkids in a delete request are rejected before anything is removed.
            List<PathMappingProperties> distinctId = pathMappingPropertiesList
                    .stream()
                    .collect(Collectors.collectingAndThen(Collectors
                            .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLinkid()))), ArrayList::new));
            if (pathMappingPropertiesList.size() != distinctId.size()) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("删除内容重复");
                log.info("JsonService------updateJsonPath---linkid repeat:{}", pathMappingPropertiesList.toString());
                return ajaxResult;
            }
            for (PathMappingProperties properties : pathMappingPropertiesList) {
                // Only the keys of this map matter for matching.
                map.put(properties.getLinkid(), properties.getTarget());
            }
            //请求中的linkid须都已存在于该ip的映射中,有不存在的则不做任何删除
            Set<String> storedIds = this.getLinkids(sftpPropertiesList, ip);
            // All-or-nothing: if any requested linkid is missing from the stored mappings of this
            // IP, nothing is deleted.
            for (String linkid : map.keySet()) {
                if (!storedIds.contains(linkid)) {
                    log.info("JsonService------deleteJsonPath---linkid not exist:{}", linkid);
                    ajaxResult.setRes("false");
                    ajaxResult.setMsg("删除内容不存在");
                    return ajaxResult;
                }
            }
            // Every entry with the IP is searched, so a linkid is removed from whichever entry
            // holds it. An entry left with no mappings stays in the list.
            for (ConfProperites properites : sftpPropertiesList) {
                if (properites.getTarget().getIp().equals(ip)) {
                    List<PathMappingProperties> confPathmapping = properites.getPathmapping();
                    Iterator<PathMappingProperties> iter = confPathmapping.iterator();
                    while (iter.hasNext()) {
                        PathMappingProperties item = iter.next();
                        String valueStr = item.getLinkid();
                        if (map.containsKey(valueStr)) {
                            // Removing through the iterator lets the list shrink while it is being
                            // walked without a ConcurrentModificationException.
                            iter.remove();
                        }
                    }
                }
            }
        }
        //5.将新的对象序列化转成字符串
        String s = objectMapper.writeValueAsString(pathPropertiesJson);
        //6.写字符串到文件
        FileOutputStream fos = new FileOutputStream(file);
        // The file is truncated and rewritten with the whole settings, in the platform default
        // charset.
        fos.write(s.getBytes());
        fos.close();
        //重新加载配置
        this.pathPropertiesJson = pathPropertiesJson;
        // Maps are rebuilt from the changed list, so sources left with no mappings drop out of
        // objectMap and pathMap.
        List<ConfProperites> sftpPropertiesList2 = pathPropertiesJson.getSftpPropertiesList();
        //获取需要注册的目录名
        this.objectMap = this.getObjectMap(sftpPropertiesList2);
        //获取拼接的json配置
        this.pathMap = this.getPathMap(sftpPropertiesList2);
        log.info("deleteJsonPath_需要加载的系统配置:{}", pathPropertiesJson.toString());
        log.info("deleteJsonPath_需要注册的目录:{}", this.objectMap.toString());
        log.info("deleteJsonPath_需要加载的pathMap:{}", this.pathMap.toString());
        //更新sftp连接
        sftpService.sftpInit();
        //注册目录
        log.info("deleteJsonPath_刷新sftpl连接:" + String.valueOf(SftpService.sftpListDto.getSftpDtoList()));
        Map<String, Object> map2 = this.objectMap;
        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            try {
                // Unlike add, deletion always uses fileRegister; initNull is never called here.
                WatchService.fileRegister(entry.getKey(), WatchService.watchService);
            } catch (Exception e) {
                log.error("updateJsonPath_注册_watchservice异常信息:{}", e);
            }
        }
        // Reported as success even when some registrations threw.
        ajaxResult.setRes("success");
        return ajaxResult;
    }

    /**
     * 禁用同步功能
     *
     * @param pathDisableJsonReq
     * @return
     * @throws IOException
     */
    public synchronized AjaxResult disableJsonPath(PathDisableJsonReq pathDisableJsonReq) throws IOException {
        // Sets disable to true on mappings of one target IP, either on all of them (stopAll) or on
        // listed linkids. It never sets a flag back to false. After that it writes the file and
        // rebuilds the maps, connections and watch registrations as delete does.
        AjaxResult ajaxResult = new AjaxResult();
        //1.请求数据验证
        ConfDisableProperites conf = pathDisableJsonReq.getConf();
        if (conf == null) {
            ajaxResult.setRes("false");
            ajaxResult.setMsg("conf is null");
            return ajaxResult;
        }
        //2.禁用数据
        log.info("JsonService------disableJsonPath---running--sftpJsonPath:{}--pathDeleteJsonReq:{}", sftpJsonPath, pathDisableJsonReq.toString());
        File file = new File(sftpJsonPath);
        ObjectMapper objectMapper = new ObjectMapper();
        //3.获取修改之前的json对象
        PathPropertiesJson pathPropertiesJson = this.pathPropertiesJson;
        List<ConfProperites> sftpPropertiesList = pathPropertiesJson.getSftpPropertiesList();
        // stopAll must be exactly TRUE to disable every mapping of the IP.
        boolean flag = this.isTrue(conf.getStopAll());
        String ip = conf.getTarget().getIp();

        Map<String, Object> map = new HashMap<>();
        // With stopAll this list may be null, since it is only read when stopAll is false.
        List<PathMappingProperties> pathMappingPropertiesList = conf.getPathmapping();
        // Duplicate linkids are rejected only when stopAll is false. With stopAll the list is
        // not read.
        if (!flag) {
            List<PathMappingProperties> distinctId = pathMappingPropertiesList
                    .stream()
                    .collect(Collectors.collectingAndThen(Collectors
                            .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLinkid()))), ArrayList::new));
            if (pathMappingPropertiesList.size() != distinctId.size()) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("禁用内容重复");
                log.info("JsonService------disableJsonPath---linkid repeat:{}", pathMappingPropertiesList.toString());
                return ajaxResult;
            }
            //禁用功能转入map，在pathMappinp进行操作
            for (PathMappingProperties properties : pathMappingPropertiesList) {
                map.put(properties.getLinkid(), properties.getTarget());
            }
        }
        //请求中的linkid须都已存在于该ip的映射中,有不存在的则不做任何禁用
        Set<String> storedIds = this.getLinkids(sftpPropertiesList, ip);
        // With stopAll the map is empty, so this check passes at once. An IP with no entries then
        // changes nothing, but the file is still rewritten and success returned.
        for (String linkid : map.keySet()) {
            if (!storedIds.contains(linkid)) {
                log.info("JsonService------disableJsonPath---linkid not exist:{}", linkid);
                ajaxResult.setRes("false");
                ajaxResult.setMsg("禁用内容不存在");
                return ajaxResult;
            }
        }
        // Every entry with the IP is visited, so all of its mappings, or all listed ones, are
        // flagged whichever entry holds them.
        for (ConfProperites properites : sftpPropertiesList) {
            if (properites.getTarget().getIp().equals(ip)) {
                List<PathMappingProperties> confPathmapping = properites.getPathmapping();
                Iterator<PathMappingProperties> iter = confPathmapping.iterator();
                while (iter.hasNext()) {
                    PathMappingProperties item = iter.next();
                    String valueStr = item.getLinkid();
                    // Mappings that are already disabled are set again, which has no effect, so
                    // sending the same request twice gives the same result.
                    if (flag) {
                        //直接修改禁用标志位
                        item.setDisable(true);
                    } else {
                        if (map.containsKey(valueStr)) {
                            //修改禁用标志位
                            item.setDisable(true);
                        }
                    }
                }
            }
        }
        //5.将新的对象序列化转成字符串
        String s = objectMapper.writeValueAsString(pathPropertiesJson);
        //6.写字符串到文件
        FileOutputStream fos = new FileOutputStream(file);
        // The disable flags are saved to disk, and after the rebuild the objectMap values show
        // them as true.
        fos.write(s.getBytes());
        fos.close();
        //重新加载配置
        this.pathPropertiesJson = pathPropertiesJson;
        List<ConfProperites> sftpPropertiesList2 = pathPropertiesJson.getSftpPropertiesList();
        //获取需要注册的目录名
        this.objectMap = this.getObjectMap(sftpPropertiesList2);
        //获取拼接的json配置
        this.pathMap = this.getPathMap(sftpPropertiesList2);
        log.info("disableJsonPath_需要加载的系统配置:{}", pathPropertiesJson.toString());
        log.info("disableJsonPath_需要注册的目录:{}", this.objectMap.toString());
        log.info("disableJsonPath_需要加载的pathMap:{}", this.pathMap.toString());
        //更新sftp连接
        sftpService.sftpInit();
        //注册目录
        log.info("disableJsonPath_刷新sftpl连接:" + String.valueOf(SftpService.sftpListDto.getSftpDtoList()));
        Map<String, Object> map2 = this.objectMap;
        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            try {
                // Every source directory is registered again, including those whose mappings are
                // now all disabled.
                WatchService.fileRegister(entry.getKey(), WatchService.watchService);
            } catch (Exception e) {
                log.error("updateJsonPath_注册_watchservice异常信息:{}", e);
            }
        }
        // Reported as success once the file is written, whatever happened during registration.
        ajaxResult.setRes("success");
        return ajaxResult;
    }


}
