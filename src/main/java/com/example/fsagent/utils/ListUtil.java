/*
 * Two list helpers: merging path mappings by linkid, and taking a list difference by equals and
 * hashCode.
 */
package com.example.fsagent.utils;

import com.example.fsagent.configuration.sftp.PathMappingProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ListUtil {

    /**
     * 合并映射:原有映射加新增映射,linkid不重复
     *
     * @param newMappings    新增的映射
     * @param storedMappings 已保存的映射
     */
    public static List<PathMappingProperties> pathMappingDis(List<PathMappingProperties> newMappings, List<PathMappingProperties> storedMappings) {
        // The result starts with every stored mapping in order and then appends new ones.
        // Duplicates already inside storedMappings are kept, but a new mapping whose linkid is
        // stored, or was added earlier in this loop, is dropped because Set.add returns false.
        // Example: stored [A], new [B, A, B] gives [A, B].
        List<PathMappingProperties> list = new ArrayList<>(storedMappings);
        Set<String> linkids = storedMappings.stream().map(PathMappingProperties::getLinkid).collect(Collectors.toSet());
        for (PathMappingProperties p : newMappings) {
            if (linkids.add(p.getLinkid())) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * 差集:a中有而b中没有的元素
     */
    public static <T> List<T> subList(List<T> a, List<T> b) {
        // Matching uses the elements' equals and hashCode, and the order and duplicates of a are
        // kept, so a=[x, x, y] and b=[y] give [x, x].
        Set<T> set = new HashSet<>(b);
        return a.stream().filter(item -> !set.contains(item)).collect(Collectors.toList());
    }
}
