/*
 * Watches local directory trees with the JDK WatchService and mirrors changes to the remote side
 * through SftpService. init starts one executor task per root in JsonService.objectMap, and all
 * tasks block on the same static watch service. Any task may therefore receive keys for another
 * root's directories, so each changed path is mapped back to its configured root before upload.
 * fileRegister registers a tree and records its directories in the shared registeredDirs set,
 * which is later used to tell deleted folders from deleted files.
 */
package com.example.fsagent.watch;

import com.example.fsagent.service.JsonService;
import com.example.fsagent.service.SftpService;
import com.example.fsagent.utils.StringUtil;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class WatchService {

    private final Logger log = LoggerFactory.getLogger(WatchService.class);

    @Autowired
    private SftpService sftpService;
    @Autowired
    private ThreadPoolTaskExecutor taskExecutor;

    /**
     * Created by init and shared by every watching task that init starts; initNull takes its watch
     * service as a parameter instead.
     */
    public static java.nio.file.WatchService watchService = null;

    //已注册监控的目录(绝对路径),删除事件时据此区分文件夹与文件
    private static final Set<String> registeredDirs = ConcurrentHashMap.newKeySet();

    /**
     * sftpInit runs before any directory is registered, so the first events can already be
     * uploaded. A failure while creating the watch service is only logged, and no watching task is
     * started.
     */
    public void init() {
        try {
            sftpService.sftpInit();
            watchService = FileSystems.getDefault().newWatchService();
            Map<String, Object> map = JsonService.objectMap;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                log.info("初始化时_watchService_需要监控目录1:" + entry.getKey());
                // Each root gets its own task because watchDir loops forever on take(); a single
                // thread could watch only one root.
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        log.info("初始化时_watchService_需要监控目录2:" + entry.getKey());
                        watchDir(entry.getKey(), watchService);
                    }
                });
            }
        } catch (Exception e) {
            log.error("文件操作异常信息:" + e);
        }
    }

    /**
     * Starts watching one more path on the caller's watch service without blocking the caller.
     */
    public void initNull(String watchPath, java.nio.file.WatchService watchService) {
        taskExecutor.execute(() -> watchDir(watchPath, watchService));
    }

    /**
     * Registers the tree under watchPath, then handles event batches until this root no longer
     * exists. Create and modify events upload files, directory creation registers the new subtree
     * and creates it remotely, and file deletion deletes remotely. Folder deletions are ignored.
     * Any exception is logged and rethrown, which ends this task.
     */
    public void watchDir(String watchPath, java.nio.file.WatchService watchService) {
        try {
            log.info("文件监控系统_执行线程ID：" + Thread.currentThread().getId() + "线程名字：" + Thread.currentThread().getName() +
                    "watchservice_监控文件目录: " + watchPath);
            fileRegister(watchPath, watchService);
            log.info("文件监控系统_注册目录后监控文件目录: " + watchPath);
            while (true) {
                // Blocks until some registered directory has events; the key may belong to any
                // root on this watch service.
                WatchKey key = watchService.take(); // 获取到事件的key
                List<WatchEvent<?>> watchEvents = key.pollEvents();    // 获取到具体的事件
                // The watchable of the key is the directory that changed, and event contexts are
                // relative to it.
                Path changeParentPath = (Path) key.watchable();
                String parentPath = String.valueOf(changeParentPath);// 发生改变的具体路径
                log.info("watchservice_发生变动的parent_目录1:" + changeParentPath);
                if (parentPath.contains("\\")) {
                    parentPath = parentPath.replaceAll("\\\\", "/");
                }
                Map<String, Object> objectMap = JsonService.objectMap;
                // Picks the first root that equals the path or contains it after a '/' boundary.
                // The boundary keeps "/data/ab" from matching root "/data/a". If no root matches,
                // the full changed path is used.
                for (String source : objectMap.keySet()) {
                    if (parentPath.equals(source) || parentPath.startsWith(source + "/")) {
                        parentPath = source;
                        break;
                    }
                }

                log.info("watchservice_发生变动的parent_目录2:" + changeParentPath);
                if (watchEvents != null && watchEvents.size() > 0) {

                    for (WatchEvent<?> event : watchEvents) { // 遍历发生文件变化的事件
                        String kind = String.valueOf(event.kind());
                        Path createPath = changeParentPath.resolve((Path) event.context());
                        log.info("event_发生变动目录_createPath:" + createPath);
                        String eventPath = String.valueOf(createPath);
                        if (eventPath.contains("\\")) {
                            eventPath = eventPath.replaceAll("\\\\", "/");
                        }

                        log.info("event_斜杠处理后_path:" + eventPath);
                        if ("ENTRY_CREATE".equals(kind)) {
                            // Registering the new directory adds it and its existing
                            // subdirectories to registeredDirs, so their later deletion counts as
                            // a folder and is skipped.
                            if (Files.isDirectory(createPath)) {

                                fileRegister(eventPath, watchService);
                                log.info("watchservice_新增监控子目录: " + eventPath);
                                sftpService.createDir(eventPath, parentPath);
                            } else {
                                log.info("watchservice_新增文件: " + eventPath);
                                //新增文件
                                int index = eventPath.lastIndexOf("/");
                                String localPath = eventPath.substring(0, index);
                                String localFileName = eventPath.substring(index + 1);
                                log.info("watchservice_新增文件parentPath: {},localPath: {},localFileName: {}", parentPath,
                                        localPath, localFileName);
                                sftpService.uploadFile(parentPath, localFileName, localPath, localFileName);
                            }
                        } else if ("ENTRY_MODIFY".equals(kind)) {
                            log.info("watchservice_修改文件:" + eventPath);
                            // A modified path is uploaded only if StringUtil.existsdirs is true
                            // and StringUtil.isdir is false.
                            boolean existsdirs = StringUtil.existsdirs(eventPath);
                            if (existsdirs) {
                                boolean isdir = StringUtil.isdir(eventPath);
                                if (!isdir) {
                                    int index = eventPath.lastIndexOf("/");
                                    String localPath = eventPath.substring(0, index);
                                    String localFileName = eventPath.substring(index + 1);

                                    log.info("watchservice_修改文件parentPath:{},remoteFileName:{},localPath" +
                                                    ":{},localFileName:{}",
                                            parentPath, localFileName, localPath, localFileName);
                                    sftpService.uploadFile(parentPath, localFileName, localPath, localFileName);
                                    continue;
                                }
                            }
                            // 目录或已不存在的路径：跳过该事件,继续处理本批其余事件
                            continue;
                        } else if ("ENTRY_DELETE".equals(kind)) {//删除文件和文件夹
                            int index = eventPath.lastIndexOf("/");
                            String localPath = eventPath.substring(0, index);
                            String fileName = eventPath.substring(index + 1);

                            // 已注册监控的目录为文件夹,其余为文件(不论名称中是否有'.')
                            boolean isfile = !registeredDirs.remove(createPath.toFile().getAbsolutePath());
                            if (isfile) {//为文件则删除
                                log.info("watchservice_删除文件:" + eventPath);
                                sftpService.deleteFile(parentPath, localPath, fileName);
                            } else {//提示不允许删除文件夹
                                log.info("watchservice_禁止删除文件夹" + eventPath);
                                continue;
                            }
                        }
                    }
                    // The key must be reset to queue further events. A failed reset is expected
                    // after a subdirectory is deleted, so the loop stops only when this task's own
                    // root is gone.
                    boolean valid = key.reset();
                    // 被删除子目录的key重设失败时继续监听其他目录,本线程监控的目录已不存在时才退出
                    if (!valid && !Files.exists(Paths.get(watchPath))) {
                        log.info("watchservice_重设失败，退出监听!");
                        break;
                    }
                }
                log.info("watchservice for循环结束");
            }
            log.info("watchservice while循环结束");
        } catch (Exception e) {
            log.error("watchservice_文件监控系统异常信息", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 遍历服务目录下所有文件（包括子文件夹）<br>
     * 注册事件 <a>path</a>目录（包含子目录）下“创建”、“修改”及“删除”事件
     *
     * @param path
     * @param watchService 多次注册事件会覆盖
     * @throws Exception
     */
    public static void fileRegister(String path, java.nio.file.WatchService watchService) throws Exception {
        // Registering a path that is already registered on the same watch service returns its
        // existing key, so repeated calls do not duplicate keys.
        Paths.get(path).register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);// 注册要监视的事件
        registeredDirs.add(new File(path).getAbsolutePath());

        // Walks the tree breadth first with a FIFO queue and registers every subdirectory,
        // recording each absolute path for delete classification.
        File file = new File(path);
        LinkedList<File> fList = new LinkedList<File>();
        fList.addLast(file);
        while (fList.size() > 0) {
            File f = fList.removeFirst();
            // listFiles returns null for non-directories and unreadable directories; those entries
            // are skipped without stopping the walk.
            if (f.listFiles() == null)
                continue;

            for (File file2 : f.listFiles()) {
                if (file2.isDirectory()) {
                    fList.addLast(file2);
                    Paths.get(file2.getAbsolutePath()).register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                    registeredDirs.add(file2.getAbsolutePath());
                }
            }
        }
    }

}
