/*
 * Turns agent requests into service calls and wraps each outcome in a ResultVo (code
 * "0000"/"9999") or AjaxResult (res "success"/"false"/"error"), so callers get a status object
 * instead of an exception. Uploads and selective syncs go to SftpService, mapping changes go to
 * JsonService, and directory listings go to FileService. Two methods read file.log under the
 * configured log directory. They expect a series of JSON records, each ending in one separator
 * character. They turn the text into a JSON array and parse it into SuccessJson records.
 */
package com.example.fsagent.watch;

import com.alibaba.fastjson.JSON;
import com.example.fsagent.entity.json.SuccessJson;
import com.example.fsagent.entity.request.PathAddJsonReq;
import com.example.fsagent.entity.request.PathDeleteJsonReq;
import com.example.fsagent.entity.request.PathDisableJsonReq;
import com.example.fsagent.entity.request.SpecifiedFileSyncReq;
import com.example.fsagent.entity.request.UploadFileReq;
import com.example.fsagent.entity.response.AjaxResult;
import com.example.fsagent.entity.response.ResultVo;
import com.example.fsagent.service.FileService;
import com.example.fsagent.service.JsonService;
import com.example.fsagent.service.SftpService;
import com.example.fsagent.service.compare.FileCompare;
import com.example.fsagent.utils.ListUtil;
import com.example.fsagent.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NettyCommon {
    private final Logger log = LoggerFactory.getLogger(NettyCommon.class);

    @Autowired
    private SftpService sftpService;

    @Autowired
    private JsonService jsonService;

    @Autowired
    private FileService fileService;

    @Autowired
    private FileCompare fileCompare;

    @Value("${sftpJson.path}")
    private String sftpJsonPath;


    /**
     * Directory that holds file.log, the upload record read by getErrFiles and
     * getSeccFileLastTime.
     */
    @Value("${logging.file.path}")
    private String logPath;

    /**
     * Uploads sourcePath to targetPath on host ip in a single SftpService call with the last flag
     * false. Any exception is logged and becomes code 9999, so this method never throws.
     */
    public ResultVo bacthUploadFile(UploadFileReq uploadFileReq) {
        ResultVo resultVo = new ResultVo();
        String targetPath = uploadFileReq.getTargetPath();
        String sourcePath = uploadFileReq.getSourcePath();
        String ip = uploadFileReq.getIp();
        try {
            sftpService.bacthUploadFile(ip, targetPath, sourcePath, false);
            resultVo.setCode("0000");
            resultVo.setMsg("bacth upload file true");
        } catch (Exception e) {
            log.error("全量文件同步异常信息:{}", e);
            resultVo.setCode("9999");
            resultVo.setMsg("bacth upload file false");
        }

        return resultVo;
    }

    /**
     * A null listing and an empty listing are both reported as 9999 with no data, so a caller
     * cannot tell them apart; data is attached only on 0000.
     */
    public ResultVo getFileNames(String path) {
        ResultVo resultVo = new ResultVo();
        ArrayList<Map<String, String>> fileNames = fileService.getFileNames(path);
        if (fileNames == null || fileNames.isEmpty()) {
            resultVo.setCode("9999");
            resultVo.setMsg("get file names false");
        } else {
            resultVo.setCode("0000");
            resultVo.setMsg("get file names true");
            resultVo.setData(fileNames);
        }
        return resultVo;
    }

    /**
     * Returns whatever ListUtil.subList makes of two lists: every name from
     * FileService.getFileNamearr, and the distinct remote paths recorded in file.log. Both lists
     * use '/' separators. A missing log and a blank log both count as success with no data.
     */
    public AjaxResult getErrFiles() {
        File file = new File(logPath + File.separator + "file.log");
        InputStream input = null;
        AjaxResult resultVo = new AjaxResult();
        System.out.println("");
        try {
            if (file.exists()) {
                // The name list is fetched before the log is opened; each name gets the same
                // backslash-to-slash rewrite as the log text.
                List<String> arrayList = fileService.getFileNamearr();
                input = new FileInputStream(file);
                String stringByInputStream = StringUtil.getStringByInputStream(input);
                if (StringUtils.isNotBlank(stringByInputStream)) {
                    // The regex "\\\\" matches one backslash, so every backslash in the raw log
                    // text becomes '/' before parsing.
                    stringByInputStream = stringByInputStream.replaceAll("\\\\", "/");
                    // Drops the last character and wraps the rest in brackets: the text {a},{b},
                    // becomes [{a},{b}], which parseArray reads as two records.
                    stringByInputStream = "[" + stringByInputStream.substring(0, stringByInputStream.length() - 1) + "]";
                    List<SuccessJson> sessarr = JSON.parseArray(stringByInputStream, SuccessJson.class);
                    // distinct() removes repeated remote paths, because the same file can appear
                    // in the log once per upload.
                    List<String> arr = ListUtil.subList(arrayList.stream().map(str -> str.replaceAll("\\\\", "/")).collect(Collectors.toList()), sessarr.stream().map(successJson -> successJson.getRemotePath()).distinct().collect(Collectors.toList()));
                    resultVo.setRes("success");
                    resultVo.setMsg("get Err file ture");
                    resultVo.setData(arr);
                } else {
                    resultVo.setRes("success");
                    resultVo.setMsg("get Err file ture");
                }
            } else {
                resultVo.setRes("success");
                resultVo.setMsg("get Err file ture");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resultVo.setRes("error");
            resultVo.setMsg("get Err file false");
        }
        return resultVo;

    }

    /**
     * Reports the upload time of the most recent record in file.log. Unlike getErrFiles, a missing
     * log is reported as "error", while a blank log is "success" with no data.
     */
    public AjaxResult getSeccFileLastTime() {
        File file = new File(logPath + File.separator + "file.log");
        InputStream input = null;
        AjaxResult resultVo = new AjaxResult();
        try {
            if (file.exists()) {
                input = new FileInputStream(file);
                String stringByInputStream = StringUtil.getStringByInputStream(input);
                if (StringUtils.isNotBlank(stringByInputStream)) {
                    // Same bracket wrapping as getErrFiles, but here backslashes are left as they
                    // are before parsing.
                    stringByInputStream = "[" + stringByInputStream.substring(0, stringByInputStream.length() - 1) + "]";
                    List<SuccessJson> sessarr = JSON.parseArray(stringByInputStream, SuccessJson.class);
                    // Sorts by upload time in descending order, so element 0 is the latest record;
                    // for times t1<t3<t2 the order becomes t2,t3,t1 and t2 is returned.
                    sessarr = sessarr.stream().sorted(Comparator.comparing(SuccessJson::getUploadtime).reversed()).collect(Collectors.toList());
                    resultVo.setRes("success");
                    resultVo.setMsg("get Seccess file Lasttime ture");
                    resultVo.setData(sessarr.get(0).getUploadtime());
                } else {
                    resultVo.setRes("success");
                    resultVo.setMsg("get Seccess file Lasttime ture");
                }
            } else {
                resultVo.setRes("error");
                resultVo.setMsg("get Err Seccess Lasttime ture");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resultVo.setRes("error");
            resultVo.setMsg("get Err Seccess Lasttime false");
        }
        return resultVo;
    }

    /**
     * Returns JsonService's own result object on success. On any exception it returns the fresh
     * object built here, with res "false" and the exception message. The two methods below follow
     * the same pattern.
     */
    public AjaxResult updateJsonPath(PathAddJsonReq pathAddJsonReq) {
        AjaxResult ajaxResult = new AjaxResult();
        try {
            ajaxResult = jsonService.updateJsonPath(pathAddJsonReq);
        } catch (Exception e) {
            log.error("增加映射异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }

        return ajaxResult;
    }

    public AjaxResult DeleteJsonPath(PathDeleteJsonReq pathDeleteJsonReq) {
        AjaxResult ajaxResult = new AjaxResult();
        try {
            ajaxResult = jsonService.deleteJsonPath(pathDeleteJsonReq);
        } catch (Exception e) {
            log.error("减少映射异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }

        return ajaxResult;
    }

    public AjaxResult disableJsonPath(PathDisableJsonReq pathDisableJsonReq) {
        AjaxResult ajaxResult = new AjaxResult();
        try {
            ajaxResult = jsonService.disableJsonPath(pathDisableJsonReq);
        } catch (Exception e) {
            log.error("减少映射异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }

        return ajaxResult;
    }


    /**
     * Runs one of three selective upload modes chosen by methodType and reports "success" only
     * after every upload in that mode has returned. The first exception stops the remaining
     * uploads, and uploads already done are not undone. A null path or type list causes a
     * NullPointerException, which ends up in the catch as res "false".
     */
    public AjaxResult specifiedFileSync(SpecifiedFileSyncReq specifiedFileSyncReq) {
        AjaxResult ajaxResult = new AjaxResult();

        try {
            //1. 参数校验
            if (specifiedFileSyncReq == null) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("specifiedFileSyncReq is null");
                return ajaxResult;
            }
            String methodType = specifiedFileSyncReq.getMethodType();
            if (StringUtils.isBlank(methodType)) {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("specifiedFileSyncReq methodType is null");
                return ajaxResult;
            }
            //2. 按步骤处理数据
            if ("1".equals(methodType)) { //按路径同步
                String ip = specifiedFileSyncReq.getIp();
                List<String> sourceFilePaths = specifiedFileSyncReq.getSourceFilePaths();
                List<String> targetFilePaths = specifiedFileSyncReq.getTargetFilePaths();
                for (String sourceFilePath : sourceFilePaths) {
                    for (String targetFilePath : targetFilePaths) {
                        sftpService.bacthUploadFile(ip, targetFilePath, sourceFilePath, false);
                    }
                }

            } else if ("2".equals(methodType)) { //按正则同步
                String ip = specifiedFileSyncReq.getIp();
                List<String> sourceFilePaths = specifiedFileSyncReq.getSourceFilePaths();
                List<String> fileTypes = specifiedFileSyncReq.getFileTypes();
                List<String> targetFilePaths = specifiedFileSyncReq.getTargetFilePaths();
                for (String sourceFilePath : sourceFilePaths) {
                    for (String targetFilePath : targetFilePaths) {
                        for (String fileType : fileTypes) {
                            List<String> findFileList = StringUtil.regexFindFile(sourceFilePath, fileType);
                            for (String sourceFileName : findFileList) {
                                // The matched name is passed as both the remote and the local file
                                // name, with the source directory as the local folder.
                                sftpService.speUploadFile(ip, targetFilePath, sourceFileName, sourceFilePath, sourceFileName);
                            }
                        }
                    }
                }
            } else if ("3".equals(methodType)) { //按文件名同步

                String ip = specifiedFileSyncReq.getIp();
                List<String> sourceFilePaths = specifiedFileSyncReq.getSourceFilePaths();
                List<String> targetFilePaths = specifiedFileSyncReq.getTargetFilePaths();
                for (String sourceFilePath : sourceFilePaths) {
                    // Mode 3 splits each source into its file name and absolute parent directory.
                    // For example, "data/a.txt" becomes "a.txt" and the absolute form of "data".
                    // Each file is then uploaded to every target under its own name.
                    File file = new File(sourceFilePath);
                    String fileName = file.getName();
                    sourceFilePath = file.getAbsoluteFile().getParent();
                    for (String targetFilePath : targetFilePaths) {
                        sftpService.speUploadFile(ip, targetFilePath, fileName, sourceFilePath, fileName);
                    }
                }
            } else {
                ajaxResult.setRes("false");
                ajaxResult.setMsg("specifiedFileSyncReq methodType is not 1, 2 or 3");
                return ajaxResult;
            }

            ajaxResult.setRes("success");
        } catch (Exception e) {
            log.error("指定文件同步异常信息:{}", e);
            ajaxResult.setRes("false");
            ajaxResult.setMsg(e.getMessage());
        }

        return ajaxResult;
    }


}
