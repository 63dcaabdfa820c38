/*
 * Builds a snapshot report over every path key held in the shared JsonService.objectMap and hands
 * the per-path file listing to FileService. Each path yields one map holding the path and its file
 * list, with the accurate flag passed through unchanged.
 */
package com.example.fsagent.service.compare.impl;

import com.example.fsagent.service.FileService;
import com.example.fsagent.service.JsonService;
import com.example.fsagent.service.compare.FileCompare;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileCompareImpl implements FileCompare {

    private final Logger log = LoggerFactory.getLogger(FileCompareImpl.class);

    @Autowired
   private FileService fileService;

    /**
     * 文件快照对比
     */
    @Override
    public List<Map> quickCompare(String accurate) {
        // Reads the static map directly, so the result reflects whatever paths it holds at call
        // time; an empty map gives an empty list.
        Map<String, Object> map=JsonService.objectMap;

        // 集合、 --》 路径包含的文件们的、 快照
        List<Map> reslist = new ArrayList<>();

        for (Map.Entry<String, Object> entry : map.entrySet()){
            // 某路径的所有文件快照
            List<Map<String, String>> fileDetailList= new ArrayList<>();

            File filedir = new File(entry.getKey());
            // 路径存在时才读取文件快照，不存在时保留空列表
            if(filedir.exists()){
                // The list is handed to readFileDetail to populate, and that same list is what
                // goes into the result map.
                fileService.readFileDetail(entry.getKey(),fileDetailList,accurate);
            }

            // 一个路径下的所有文件快照
            Map<String,Object> resmap=  new HashMap<>();
            resmap.put( "list",fileDetailList);
            resmap.put("path",entry.getKey());

            reslist.add(resmap);
        }
        return reslist;
    }


}
