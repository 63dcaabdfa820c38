/*
 * Compresses the top-level entries of a directory into a .tar.gz file in two passes. packTar
 * writes them into a temp.tar placed inside the source directory, then compressGz gzips that tar
 * to the target path and deletes the temp tar. compressTarGz chains the two and reports the
 * outcome as a boolean, logging errors rather than throwing them.
 */
package com.example.fsagent.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TarGzService {


    private final static  Logger logger= LoggerFactory.getLogger(TarGzService.class);

     /**
      * Runs a sample compression with fixed local paths.
      */
     public static void main(String[] args) {

        try {
            compressTarGz("D:\\test\\in","D:\\test\\out", "haha.tar.gz");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the output directory cannot be created, the source is not a listable
     * directory, the source is empty, or either pass fails.
     */
    public static boolean compressTarGz(String filePath ,String outFilePath,String outFileName){
        boolean res = true;
        try {
            File outPathFile = new File(outFilePath);
            //保证输出文件夹存在
            if(!outPathFile.exists() && !outPathFile.mkdirs()){
                logger.error("创建文件路径错误:" + outFilePath);
                return false;
            }
            File sourcePathFile = new File(filePath);
            // The listing is taken before packTar creates temp.tar, so the temp file is never
            // packed into itself.
            File[] files  = sourcePathFile.listFiles();
            if(files == null){
                logger.info("压缩tar文件错误:"+filePath+"不存在");
                return false;
            }
            if(files.length == 0){
                logger.info("压缩tar文件错误:"+filePath+"没有文件");
                return false;
            }
            String tempTar = packTar(filePath,files);
            // If packTar returns null, compressGz rejects the null name and returns false, which
            // becomes the result.
            res = compressGz(tempTar,outFilePath + File.separator + outFileName);
        }catch (Exception e){
            res = false;
            logger.error("压缩文件错误:", e);
        }
        return res;
    }

    /**
     * Returns the path of the written tar, or null on null or empty input or when the writer fails
     * or cannot be closed. Each file becomes one entry named by its bare file name, so no
     * directory structure is kept.
     */
    public static String packTar(String filepath,File[] files){
        if(files == null){
            return null;
        }
        if(filepath == null || filepath.length() == 0){
            return null;
        }
        String res = filepath + File.separator + "temp.tar";
        File tarFile = new File(res);
        FileOutputStream tarFileOutputStream = null;
        TarOutputStream tarOutputStream = null;
        try {
            tarFileOutputStream = new FileOutputStream(tarFile);
            tarOutputStream = new TarOutputStream(tarFileOutputStream);
            boolean success = true;
            for(File packFile : files){
                InputStream sourceInputStream = null;
                try {
                    TarEntry tarEntry = new TarEntry(packFile,packFile.getName());
                    tarOutputStream.putNextEntry(tarEntry);
                    sourceInputStream = new FileInputStream(packFile);
                    int byteCount = 0;
                    // Each file is read with a buffer as large as the file. A length above
                    // Integer.MAX_VALUE makes parseInt throw NumberFormatException, which the
                    // inner IOException catch does not handle, so the outer catch returns null. An
                    // empty file gives a zero-length buffer, read returns 0, and the entry is
                    // closed with no data.
                    int size = Integer.parseInt(String.valueOf(packFile.length()));
                    byte[] bytes = new byte[size];
                    tarEntry.setSize(packFile.length());
                    while ((byteCount = sourceInputStream.read(bytes)) > 0) {
                        tarOutputStream.write(bytes, 0, byteCount);
                    }
                    tarOutputStream.closeEntry();
                }catch (IOException e){
                    success = false;
                    logger.error("压缩tar文件错误:"+tarFile,e);
                }finally {
                    if(sourceInputStream != null){
                        sourceInputStream.close();
                    }
                }
                // The first file that fails stops the loop, so later files are left out of the
                // tar.
                if(!success){
                    break;
                }
            }
            if(success && tarOutputStream != null){
                tarOutputStream.flush();
                logger.info("压缩tar文件成功:"+tarFile);
            }
        }catch (Exception e){
            logger.error("压缩tar文件错误:"+tarFile, e);
            res = null;
        }finally {
            if(tarOutputStream != null){
                try {
                    tarOutputStream.close();
                }catch (Exception e){
                    logger.info("压缩tar文件错误:"+tarFile);
                    res = null;
                }
            }
            if(tarFileOutputStream != null){
                try {
                    tarFileOutputStream.close();
                }catch (Exception e){
                    logger.error("压缩tar文件错误:"+tarFile, e);
                    res = null;
                }
            }
        }
        return res;
    }

    /**
     * Gzips inFileName to outFileName and deletes the input once its stream has been closed. On
     * any failure the partly written output is deleted and false is returned.
     */
    public static boolean compressGz(String inFileName,String outFileName){
        if(inFileName == null || outFileName == null){
            return false;
        }
        if(inFileName.length() == 0 || outFileName.length() == 0){
            return false;
        }
        boolean success = true;
        File inFile = new File(inFileName);
        File outFile = new File(outFileName);
        FileInputStream fileInputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            fileInputStream = new FileInputStream(inFile);
            gzipOutputStream = new GZIPOutputStream(new FileOutputStream(outFile));
            int byteCount = 0;
            // Uses the same whole-file buffer as packTar; read is given the full array length and
            // returns -1 at end of file, which ends the loop.
            int size = Integer.parseInt(String.valueOf(inFile.length()));
            byte[] bytes = new byte[size];
            while ((byteCount = fileInputStream.read(bytes, 0, bytes.length)) > 0) {
                gzipOutputStream.write(bytes, 0, byteCount);
            }
            logger.info("压缩gz文件成功:"+outFile);
        }catch (Exception e){
            logger.error("压缩tar.gz文件错误:",e);
            success = false;
        }finally {
            if(fileInputStream != null){
                try {
                    fileInputStream.close();
                    // The input is deleted whenever it was opened, even if the gzip write failed,
                    // so the temp tar does not remain after a failed gzip.
                    inFile.delete();
                }catch (Exception e){
                    logger.error("压缩tar.gz文件错误:",e);
                    success = false;
                }
            }
            if(gzipOutputStream != null){
                try {
                    // Closing the GZIPOutputStream writes the gzip trailer, so a failure here also
                    // marks the output as invalid.
                    gzipOutputStream.close();
                }catch (IOException e){
                    logger.error("压缩tar.gz文件错误:",e);
                    success =false;
                }
            }
        }
        if(!success){
            outFile.delete();
        }
        return success;
    }

}
