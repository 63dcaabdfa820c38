/*
 * Holds the live SFTP targets in the static sftpListDto and pushes local file changes to them.
 * sftpInit rebuilds that set from JsonService.pathPropertiesJson, and sftpOne appends one more
 * target; each SftpDto pairs a target's SFTPUtils with its channels keyed by host. The upload,
 * create-directory and delete methods loop over that set. For each host they read
 * JsonService.objectMap to find the remote directories mapped to a local parent path, then replace
 * the parent prefix to get the remote path. Bandwidth limits come from JsonService.pathMap under a
 * host_source_target key.
 */
package com.example.fsagent.service;

import com.example.fsagent.configuration.sftp.ConfProperites;
import com.example.fsagent.configuration.sftp.PathMappingProperties;
import com.example.fsagent.configuration.sftp.TargetProperties;
import com.example.fsagent.entity.json.SftpDto;
import com.example.fsagent.entity.json.SftpListDto;
import com.example.fsagent.utils.SFTPUtils;
import com.example.fsagent.utils.StringUtil;
import com.jcraft.jsch.ChannelSftp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class SftpService {

    private final Logger log = LoggerFactory.getLogger(SftpService.class);

    @Value("${sftpJson.path}")
    private String sftpJsonPath;

    @Autowired
    private ThreadPoolTaskExecutor taskExecutor;

    /**
     * This set is shared by all callers and replaced wholesale by sftpInit. It stays null until
     * the first sftpInit or sftpOne, and while null every transfer method below does nothing.
     */
    public static SftpListDto sftpListDto = null;

    /**
     * 连接所有sftp
     * 返回通道、SFTPUtils对象
     * 存入全局变量
     */
    public void sftpInit() {
        //存入sftpList值
        List<SftpDto> sftpUtilsList = new ArrayList<>();
        // This local shadows the static field. The static is assigned only once the list is
        // complete, so readers see either the old set or the full new one.
        SftpListDto sftpListDto = new SftpListDto();
        List<ConfProperites> confProperites = JsonService.pathPropertiesJson.getSftpPropertiesList();
        if (confProperites != null) {
            for (ConfProperites confProperite : confProperites) {
                TargetProperties targetProperties = confProperite.getTarget();
                String ip = targetProperties.getIp();
                SFTPUtils sftp = new SFTPUtils(ip, targetProperties.getUsername(), targetProperties.getPassword());
                // connect returns the channels it opened, keyed by host. An empty map is treated
                // as a failed connection, and such a target is left out of the set.
                ConcurrentHashMap<String, ChannelSftp> connect = sftp.connect();

                //将正确连接才加入
                if (connect.size() != 0) {
                    SftpDto sftpDto = new SftpDto();
                    sftpDto.setIp(ip);
                    sftpDto.setChanMap(connect);
                    sftpDto.setSftpUtils(sftp);
                    sftpUtilsList.add(sftpDto);
                }
            }
        }
        sftpListDto.setSftpDtoList(sftpUtilsList);
        SftpService.sftpListDto = sftpListDto;
    }

    /**
     * 连接指定sftp
     * 返回通道、SFTPUtils对象
     * 存入全局变量
     *
     * @param confProperites sftp信息
     * @return
     */
    public int sftpOne(ConfProperites confProperites) {
        //存入sftpList值
        List<SftpDto> sftpUtilsList = new ArrayList<>();
        List<SftpDto> sftpDtoArrayList = new ArrayList<>();
        // Reads the current shared set. The new target is appended in place to its existing list,
        // or a fresh set is created if none exists yet.
        SftpListDto sftpListDto = SftpService.sftpListDto;
        TargetProperties targetProperties = confProperites.getTarget();
        String ip = targetProperties.getIp();
        SFTPUtils sftp = new SFTPUtils(ip, targetProperties.getUsername(), targetProperties.getPassword());
        ConcurrentHashMap<String, ChannelSftp> connect = sftp.connect();
        //将正确连接才加入
        if (connect.size() != 0) {
            SftpDto sftpDto = new SftpDto();
            sftpDto.setIp(ip);
            sftpDto.setChanMap(connect);
            sftpDto.setSftpUtils(sftp);
            sftpUtilsList.add(sftpDto);
        }

        if (sftpListDto != null) {
            sftpDtoArrayList = sftpListDto.getSftpDtoList();
            sftpDtoArrayList.addAll(sftpUtilsList);
        } else {
            sftpListDto = new SftpListDto();
            sftpListDto.setSftpDtoList(sftpUtilsList);
        }
        SftpService.sftpListDto = sftpListDto;
        // Returns the number of channels opened, so 0 tells the caller that the connection failed
        // and nothing was added.
        return connect.size();
    }

    /**
     * 上传文件至sftp
     *
     * @param parentPath     父路径
     * @param remoteFileName 远程文件名称
     * @param localPath      本地文件路径
     * @param localFileName  本地文件名称
     */
    public void uploadFile(String parentPath, String remoteFileName, String localPath, String localFileName) {
        // Any exception, including a NumberFormatException from a non-numeric limitbw, ends the
        // whole call in the catch below, so the remaining targets and mappings are skipped.
        try {

            int maxRate = 0;
            String limitbw = null;

            if (sftpListDto != null) {

                List<SftpDto> sftpDtoList = sftpListDto.getSftpDtoList();
                if (sftpDtoList != null && sftpDtoList.size() > 0) {
                    int size = sftpDtoList.size();
                    log.info("uploadFile_上传单个文件,sftp目标服务器数量:{},localPath:{}", size, localPath);
                    for (int i = 0; i < size; i++) {
                        SftpDto sftpDto = sftpDtoList.get(i);
                        SFTPUtils sftp = sftpDto.getSftpUtils();
                        String host = sftp.getHost();
                        ConcurrentHashMap<String, ChannelSftp> chMap = sftpDto.getChanMap();
                        // This is null when this host has no channel registered in the map; that
                        // case is handled by reconnecting further down.
                        ChannelSftp channelSftp = chMap.get(host);

                        log.info("uploadFile_上传文件的服务器地址host:{}", host);
                        // objectMap maps a local parent path to a map from host to a set of maps,
                        // each from a remote directory to a disable flag; only directories whose
                        // flag is false receive the file.
                        Map<String, Object> map = (Map<String, Object>) JsonService.objectMap.get(parentPath);
                        log.info("uploadFile_上传文件的parentPath:{},map:{}", parentPath, map);
                        if (map != null && !map.isEmpty()) {
                            Set<Object> targetSet = (Set<Object>) map.get(host);
                            log.info("uploadFile_上传文件的localPath:{},targetSet:{}", localPath, targetSet);
                            if (targetSet != null && !targetSet.isEmpty()) {

                                // Each enabled directory for this host is handled in turn, so one
                                // file can be uploaded several times to the same server under
                                // different directories.
                                for (Object m : targetSet) {
                                    Map<String, Object> disable = (Map<String, Object>) m;
                                    for (Map.Entry<String, Object> entry : disable.entrySet()) {
                                        String s = entry.getKey();
                                        Boolean disableValue = (Boolean) entry.getValue();
                                        if (!disableValue) {
                                            s = StringUtil.converPath(s);
                                            // Takes the part of localPath below parentPath and
                                            // skips the separator: parentPath /home/B with
                                            // localPath /home/B/123 gives after=123. When
                                            // localPath equals parentPath, after stays empty and
                                            // the file goes straight into the target directory.
                                            int index = parentPath.length();
                                            String after = "";
                                            if (index != localPath.length()) {
                                                after = localPath.substring(index + 1);
                                            }
                                            // If the converted target is /data/, this gives
                                            // /data/123.
                                            String finalPath = s + after;
                                            log.info("uploadFile_上传文件的finalPath :{},remoteFileName: {},localPath :{},localFileName: {}", finalPath, remoteFileName, localPath, localFileName);

                                            log.info("uploadFile_执行线程ID：" + Thread.currentThread().getId() + "线程名字：" + Thread.currentThread().getName() + "多线程启动sftp连接的通道对象:" + channelSftp);
                                            //通道不存在时重新连接该服务器
                                            if (channelSftp == null) {
                                                // Reconnects using the configured credentials whose
                                                // ip equals this host; the new channel is then
                                                // reused for the remaining directories of this host
                                                // within this call.
                                                List<ConfProperites> confProperites = JsonService.pathPropertiesJson.getSftpPropertiesList();
                                                for (ConfProperites confProperite : confProperites) {
                                                    TargetProperties target = confProperite.getTarget();
                                                    String ip = target.getIp();
                                                    if (host.equals(ip)) {
                                                        SFTPUtils sftp1 = new SFTPUtils(ip, target.getUsername(), target.getPassword());
                                                        ConcurrentHashMap<String, ChannelSftp> connectMap = sftp1.connect();
                                                        channelSftp = connectMap.get(ip);
                                                    }
                                                }
                                            }
                                            // Strips one trailing slash so that neither the
                                            // pathMap key nor the remote directory ends with a
                                            // separator, e.g. /data/ becomes /data.
                                            if (finalPath.charAt(finalPath.length() - 1) == '/') {
                                                finalPath = finalPath.substring(0, finalPath.length() - 1);
                                            }
                                            // The key has the form host_localPath_finalPath, e.g.
                                            // host_/home/B/123_/data/123, and only an exact match
                                            // finds a limit.
                                            String key = host + "_" + localPath + "_" + finalPath;
                                            PathMappingProperties pathMappingProperties = JsonService.pathMap.get(key);
                                            // 每个目标各用自己的限速,未配置时不限速
                                            maxRate = 0;
                                            limitbw = null;
                                            if (pathMappingProperties != null) {
                                                limitbw = pathMappingProperties.getLimitbw();
                                                if (StringUtils.isNotBlank(limitbw)) {
                                                    // limitbw is parsed as a decimal and truncated, so
                                                    // 2.9 gives a rate of 2; 0 is passed when no limit
                                                    // is configured.
                                                    maxRate = (int) Double.parseDouble(limitbw);
                                                }
                                            }
                                            log.info("ip_source_target_limitbw,ip:{},source:{},target:{},limitbw:{}", host, localPath, finalPath, limitbw);

                                            sftp.uploadFile(maxRate, channelSftp, finalPath, remoteFileName, localPath, localFileName);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("uploadFile_连接sftp异常信息:" + e);
            e.printStackTrace();
        }
    }

    /**
     * 上传文件至sftp
     *
     * @param ip             ip地址
     * @param targetFilePath 远程路径
     * @param remoteFileName 远程文件名称
     * @param localPath      本地文件路径
     * @param localFileName  本地文件名称
     */
    public void speUploadFile(String ip, String targetFilePath, String remoteFileName, String localPath, String localFileName) {
        // Unlike uploadFile, this does no objectMap lookup and no prefix rewriting. targetFilePath
        // is used as given, both as the remote directory and in the pathMap key, and only targets
        // whose stored ip equals ip are used.
        int maxRate = 0;
        String limitbw = null;

        // This method has no try block, so a non-numeric limitbw throws NumberFormatException
        // straight to the caller.
        if (sftpListDto != null) {

            List<SftpDto> sftpDtoList = sftpListDto.getSftpDtoList();
            if (sftpDtoList != null && sftpDtoList.size() > 0) {
                for (SftpDto sftpDto : sftpDtoList) {
                    String ip1 = sftpDto.getIp();
                    if (ip.equals(ip1)) {
                        // The channel is looked up by the given ip, and an absent channel is
                        // passed on as null.
                        ChannelSftp channelSftp = sftpDto.getChanMap().get(ip);
                        SFTPUtils sftp = sftpDto.getSftpUtils();

                        String key = ip + "_" + localPath + "_" + targetFilePath;
                        PathMappingProperties pathMappingProperties = JsonService.pathMap.get(key);
                        if (pathMappingProperties != null) {
                            limitbw = pathMappingProperties.getLimitbw();
                            if (StringUtils.isNotBlank(limitbw)) {
                                maxRate = (int) Double.parseDouble(limitbw);
                            }
                        }
                        log.info("ip_source_target_limitbw,ip:{},source:{},target:{},limitbw:{}", ip, localPath, targetFilePath, limitbw);
                        log.info("speUploadFile_上传文件的targetFilePath :{},remoteFileName: {},localPath :{},localFileName: {}", targetFilePath, remoteFileName, localPath, localFileName);
                        sftp.uploadFile(maxRate, channelSftp, targetFilePath, remoteFileName, localPath, localFileName);
                    }
                }
            }
        }
    }

    /**
     * path_map配置批量上传文件至sftp
     */
    public void bacthUploadFile(String ip, String remotePath, String localPath, boolean del) {
        // Picks targets whose sftp.getHost() equals ip and passes the whole localPath, remotePath
        // and del to SFTPUtils.bacthUploadFile; the pathMap key uses remotePath exactly as passed.
        try {
            int maxRate = 0;
            String limitbw = null;
            if (sftpListDto != null) {

                List<SftpDto> sftpDtoList = sftpListDto.getSftpDtoList();
                if (sftpDtoList != null && sftpDtoList.size() > 0) {
                    int size = sftpDtoList.size();
                    log.info("批量上传文件,sftp目标服务器数量:{}", size);
                    for (int i = 0; i < size; i++) {
                        SftpDto sftpDto = sftpDtoList.get(i);
                        SFTPUtils sftp = sftpDto.getSftpUtils();
                        String host = sftp.getHost();
                        ConcurrentHashMap<String, ChannelSftp> chMap = sftpDto.getChanMap();
                        ChannelSftp channelSftp = chMap.get(host);

                        if (ip.equals(host)) {
                            String key = ip + "_" + localPath + "_" + remotePath;
                            PathMappingProperties pathMappingProperties = JsonService.pathMap.get(key);
                            if (pathMappingProperties != null) {
                                limitbw = pathMappingProperties.getLimitbw();
                                if (StringUtils.isNotBlank(limitbw)) {
                                    maxRate = (int) Double.parseDouble(limitbw);
                                }
                            }
                            log.info("ip_source_target_limitbw,ip:{},source:{},target:{},limitbw:{}", ip, localPath, remotePath, limitbw);
                            sftp.bacthUploadFile(maxRate, channelSftp, remotePath, localPath, del);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell whether anything was
            // transferred.
            log.error("bacthUploadFile_连接sftp异常信息:" + e);
        }
    }

    /**
     * 远程创建文件夹
     *
     * @param eventPath  本地目录
     * @param parentPath 父路径
     */
    public void createDir(String eventPath, String parentPath) {
        // Maps eventPath to each enabled remote directory the same way uploadFile maps a file's
        // folder, then asks SFTPUtils to create that directory on each host that maps parentPath.
        try {
            if (sftpListDto != null) {

                List<SftpDto> sftpDtoList = sftpListDto.getSftpDtoList();
                if (sftpDtoList != null && sftpDtoList.size() > 0) {
                    int size = sftpDtoList.size();
                    log.info("创建目录,sftp目标服务器数量:{}", size);
                    for (int i = 0; i < size; i++) {
                        SftpDto sftpDto = sftpDtoList.get(i);
                        SFTPUtils sftp = sftpDto.getSftpUtils();
                        String host = sftp.getHost();
                        ConcurrentHashMap<String, ChannelSftp> chMap = sftpDto.getChanMap();
                        ChannelSftp channelSftp = chMap.get(host);

                        log.info("创建文件的服务器地址host:{}", host);
                        Map<String, Object> map = (Map<String, Object>) JsonService.objectMap.get(parentPath);
                        if (map != null && !map.isEmpty()) {
                            Set<Object> targetSet = (Set<Object>) map.get(host);
                            if (targetSet != null && !targetSet.isEmpty()) {
                                for (Object m : targetSet) {
                                    Map<String, Object> disable = (Map<String, Object>) m;
                                    for (Map.Entry<String, Object> entry : disable.entrySet()) {
                                        String s = entry.getKey();
                                        Boolean disableValue = (Boolean) entry.getValue();
                                        if (!disableValue) {
                                            s = StringUtil.converPath(s);
                                            //取本机文件路径除公共路径的部分
                                            int index = parentPath.length();
                                            String after = "";
                                            if (index != eventPath.length()) {
                                                // For example, parentPath /home/B, eventPath
                                                // /home/B/3 and target /data/ give /data/3.
                                                after = eventPath.substring(index + 1) ;
                                            }
                                            String finalPath = s + after;
                                            sftp.createDirectory(channelSftp, finalPath);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("连接sftp异常信息:" + e);
        }
    }

    /**
     * 删除单个文件
     *
     * @param parentPath
     * @param localPath
     * @param remoteFileName
     */
    public void deleteFile(String parentPath, String localPath, String remoteFileName) {
        // Builds the remote file path from the enabled target directory, the folder suffix and
        // remoteFileName, then deletes that file on each host that maps parentPath.
        try {
            if (sftpListDto != null) {

                List<SftpDto> sftpDtoList = sftpListDto.getSftpDtoList();
                if (sftpDtoList != null && sftpDtoList.size() > 0) {
                    int size = sftpDtoList.size();
                    log.info("删除stfp文件,sftp目标服务器数量:{}", size);
                    for (int i = 0; i < size; i++) {
                        SftpDto sftpDto = sftpDtoList.get(i);
                        SFTPUtils sftp = sftpDto.getSftpUtils();
                        String host = sftp.getHost();
                        ConcurrentHashMap<String, ChannelSftp> chMap = sftpDto.getChanMap();
                        ChannelSftp channelSftp = chMap.get(host);

                        Map<String, Object> map = (Map<String, Object>) JsonService.objectMap.get(parentPath);
                        if (map != null && !map.isEmpty()) {
                            Set<Object> targetSet = (Set<Object>) map.get(host);
                            if (targetSet != null && !targetSet.isEmpty()) {
                                for (Object m : targetSet) {
                                    Map<String, Object> disable = (Map<String, Object>) m;
                                    for (Map.Entry<String, Object> entry : disable.entrySet()) {
                                        String s = entry.getKey();
                                        Boolean disableValue = (Boolean) entry.getValue();
                                        if (!disableValue) {
                                            s = StringUtil.converPath(s);

                                            //取本机文件夹路径除公共路径的部分
                                            int index = parentPath.length();
                                            String after = "";
                                            if (index != localPath.length()) {
                                                after = localPath.substring(index + 1);
                                                // Makes the suffix end with a slash so
                                                // remoteFileName lands inside it: localPath
                                                // /home/B/123 gives after=123/, and with target
                                                // /data/ and remoteFileName 1.txt the path is
                                                // /data/123/1.txt.
                                                String end = after.substring(after.length() - 1);
                                                if (!end.equals("/")) {
                                                    after = after + "/";
                                                }
                                            }

                                            String finalPath = s + after + remoteFileName;
                                            log.info("deleteFile_删除文件host:{},finalPath:{}", host, finalPath);
                                            sftp.delFile(channelSftp, finalPath);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // As in the other methods, a failure on one host stops the remaining hosts and is only
            // logged.
            log.error("deleteFile_连接sftp异常信息:" + e);
        }
    }


}
