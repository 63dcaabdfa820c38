/*
 * Declares the snapshot comparison that returns one map per watched path.
 */
package com.example.fsagent.service.compare;

import java.util.List;
import java.util.Map;

public interface FileCompare {

    /**
     * 文件快照对比
     */
    List<Map> quickCompare(String accurate);
}
