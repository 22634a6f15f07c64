/*
 * Resolves and manages files under an "ASTP" folder on external storage. getStorageDirectory
 * builds and creates a named subfolder, and most path getters append a file name to it, returning
 * null when storage is not mounted. Those getters also notify the StorageListener in that case, so
 * setListener must be called before storage can become unavailable. The other methods save and
 * load images and signatures, list files by suffix, empty the Tmp folder, append dated lines to
 * the daily log that AppLogger uses, and read or write whole byte arrays.
 */
package com.pelderio.smartvideophone05.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 存储处理类
 */
public class StorageManager {
    private static StorageManager instance = null;
    /**
     * Notified by getStorageDirectory when external storage is not mounted; stays null until
     * setListener is called.
     */
    private StorageListener listener;

    /**
     * 存储事件监听器
     */
    public interface StorageListener {
        void onStorageUnavailable();
    }

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * 视频路径
     *
     * @param reCertify
     * @return
     */
    public String getVideoPath(String reCertify) {
        // The returned path already ends with a separator, so the name is appended directly; "A1"
        // gives ".../ASTP/Video/A1.hkv".
        String videoFileDirectory = getStorageDirectory("Video");
        String result = null;
        if (videoFileDirectory != null)
            result = videoFileDirectory + reCertify + ".hkv";
        return result;
    }

    /**
     * 存储路径
     *
     * @param name
     * @return
     */
    public String getStorageDirectory(String name) {
        String result = null;
        // Every "mounted" check in this class compares against MEDIA_MOUNTED, so read-only media
        // counts as unavailable.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The trailing "/" is the reason every caller can concatenate a file name without
            // adding a separator.
            String path = Environment.getExternalStorageDirectory().toString() + "/ASTP/" + name + "/";
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // The path is returned whether or not mkdirs succeeded.
            result = path;
        } else {
            // Precondition: a listener must be set, since this call is made without a null check.
            this.listener.onStorageUnavailable();
        }

        return result;
    }

    /**
     * 设置监听事件
     *
     * @param listener
     */
    public void setListener(StorageListener listener) {
        this.listener = listener;
    }


    /**
     * 在线报保单路径
     *
     * @return
     */
    public String getOnlineReportPath(String deviceSN) {
        String result = null;
        String deviceSNFile = getStorageDirectory("OnlineReport");
        if (deviceSNFile != null) {
            // The device serial number itself serves as the file name.
            result = deviceSNFile + deviceSN;
        }
        return result;
    }

    public String getPicPath(String fileName) {
        String result = null;
        String deviceSNFile = getStorageDirectory("Pic");
        if (deviceSNFile != null) {
            result = deviceSNFile + fileName;
        }
        return result;
    }

    /**
     * 保存图片，文件名后附加时间戳
     *
     * @param fileName
     * @param bytes
     */
    public void saveImage(String fileName, byte[] bytes) {
        // The timestamp pattern gives 17 digits down to the millisecond, so repeated saves of the
        // same name produce "name-<timestamp>.jpg" files that differ unless they fall in the same
        // millisecond.
        String path = getPicPath(fileName + "-"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date()) + ".jpg");
        if (path == null) {
            return;
        }
        FileOutputStream fos = null;

        try {
            // getPicPath returns null when storage is unmounted; that case returns above, since
            // new File(null) would throw a NullPointerException, which is not one of the caught exceptions.
            File f = new File(path);
            if (!f.exists())
                f.createNewFile();
            // Opened without append, so an existing file at the path is overwritten.
            fos = new FileOutputStream(f);
            fos.write(bytes);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when the write fails.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取签名图片
     *
     * @param deviceSN
     * @param type
     * @return
     */
    public Bitmap loadSignature(String deviceSN, int type) {
        Bitmap bitmap = null;
        String strSDDirector = getStorageDirectory("Signature");
        if (strSDDirector != null) {
            // Same naming as saveSignature, so device "SN1" with type 2 reads "SN1-2.png". The
            // directory already ends with "/", and the extra separator is harmless because File
            // collapses repeated separators.
            String pictureName = String.format("%s-%s.png", deviceSN, type);
            File pictureFile = new File(strSDDirector + File.separator + pictureName);
            if (pictureFile.exists()) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(pictureFile);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads the whole file into memory in 1 KB chunks before decoding.
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    byte[] data = baos.toByteArray();
                    // decodeByteArray yields null for data it cannot decode, so the method returns
                    // null for a missing, unreadable or undecodable file.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    public void saveSignature(Bitmap bitmap, String deviceSN, int type) {
        String strSDDirector;

        strSDDirector = getStorageDirectory("Signature");
        if (strSDDirector != null) {
            String pictureName = String.format("%s-%s.png",deviceSN,type);
            File pictureFile = new File(strSDDirector + File.separator +pictureName);
            // The old file is deleted first so that createNewFile below returns true. If the
            // delete fails, createNewFile returns false and nothing is written.
            if (pictureFile.exists()) {
                boolean result = pictureFile.delete();
                AppLogger.getInstance().log("File_Util",String.format("delete signature success : %s",result));
            }
            FileOutputStream fileOutputStream = null;
            try {
                if (pictureFile.createNewFile()) {
                    fileOutputStream = new FileOutputStream(pictureFile);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 在线报保单列表
     */
    public List<String> listOnlineReports() {
        return listFilesWithSuffix("OnlineReport", ".jpg");
    }

    public List<String> listPicFiles() {
        return listFilesWithSuffix("Pic", ".jpg");
    }

    /**
     * 根据后缀名，查找目标下的文件
     *
     * @param deviceDirectory
     * @return
     */
    public List<String> listFilesWithSuffix(String deviceDirectory, String suffix) {
        // Returns full paths. The list is empty when storage is unmounted or the folder cannot be
        // listed. Subfolders are not searched.
        List<String> reportFiles = new ArrayList<>();
        int miniReportSize = 4;
        reportFiles.clear();
        String deviceSNFile = getStorageDirectory(deviceDirectory);
        if (deviceSNFile != null) {
            AppLogger.getInstance().log(deviceDirectory, deviceSNFile);
            File deviceSN = new File(deviceSNFile);
            File[] files = deviceSN.listFiles();
            if (files != null) {

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        continue;
                    }
                    // The name must be longer than four characters, so a file named exactly ".jpg"
                    // is skipped while "a.jpg" is kept.
                    if (files[i].getName().length() > miniReportSize &&
                            files[i].getName().endsWith(suffix)) {
                        reportFiles.add(deviceSNFile + files[i].getName());
                    }
                }
            }
        }
        return reportFiles;
    }

    /**
     * 清除目标目录下所有文件
     */
    public void clearTmp() {
        String tmpDir = getStorageDirectory("Tmp");
        if (tmpDir != null) {
            // Removes every file under Tmp; the Tmp folder itself remains.
            deleteRecursively(tmpDir);
        }
    }

    /**
     * 目录下所有文件
     *
     * @param fileOrDirectory
     */
    public void deleteRecursively(String fileOrDirectory) {
        // Deletes files at every depth but never deletes a directory, so emptied subfolders
        // remain. For a plain file path, listFiles returns null and nothing is deleted.
        File file = new File(fileOrDirectory);
        File[] childFile = file.listFiles();
        if (childFile != null) {
            for (File f : childFile) {
                if (f.isDirectory()) {
                    deleteRecursively(f.getPath());
                } else {
                    f.delete();
                }
            }
        }
    }

    /**
     * tmp业务路径
     *
     * @param fileName
     * @return
     */
    public String getTmpPath(String fileName) {
        String result = null;
        String tmpPath = getStorageDirectory("Tmp");
        if (tmpPath != null) {
            result = tmpPath + fileName;
        }
        return result;
    }

    /**
     * 签名路径
     *
     * @param fileName
     * @return
     */
    public String getSignaturePath(String fileName) {
        String result = null;
        String signaturePath = getStorageDirectory("Signature");
        if (signaturePath != null) {
            result = signaturePath + fileName;
        }
        return result;
    }

    /**
     * 获取账单存储路径
     *
     * @return
     */
    public String getBillPath(String fileName) {
        String result = null;
        String billsPath = getStorageDirectory("Bill");
        if (billsPath != null) {
            result = billsPath + fileName;
        }
        return result;
    }

    /**
     * 获取ZLBC存储路径
     *
     * @return
     */
    public String getZlbcPath(String fileName) {
        String result = null;
        String zlbcPath = getStorageDirectory("ZLBC");
        if (zlbcPath != null) {
            result = zlbcPath + fileName;
        }
        return result;
    }

    /**
     * 获取聊天文件存储路径
     *
     * @return
     */
    public String getChatFilePath(String fileName, String taskId) {
        // Builds its path without getStorageDirectory, so an unmounted card returns null without
        // notifying the listener. Each taskId gets its own folder, such as
        // ".../ASTP/Chat/T7/name".
        String result = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String chatFilesPath = Environment.getExternalStorageDirectory().toString() + "/ASTP/Chat/" + taskId + File.separator;
            File directory = new File(chatFilesPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            result = chatFilesPath + fileName;
        }
        return result;
    }

    /**
     * 判断地址是否是ASTP的路径
     *
     * @param path
     * @return
     */
    public boolean isAstpPath(String path) {
        boolean result = false;
        // A substring match anywhere in the path; a null path throws NullPointerException.
        if (path.contains("ASTP")) {
            result = true;
        }
        return result;
    }

    /**
     * 创建log日志文件
     *
     * @param context
     */
    public boolean writeLog(String context) {
        // Appends "time : text\r\n" to "ASTP/<yyyyMMdd>log.txt", giving one file per calendar day.
        // Errors here are printed rather than sent through AppLogger, which is the caller of this
        // method.
        boolean result = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            SimpleDateFormat logSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String time = logSDF.format(curDate);
            String path = Environment.getExternalStorageDirectory().toString() + "/ASTP/";
            File directory = new File(path);
            // mkdir creates only the ASTP level, which is enough because the log file sits
            // directly inside it.
            directory.mkdir();
            SimpleDateFormat timestampSDF = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            String timestamp = timestampSDF.format(date);
            String logFilePath = path + timestamp + "log.txt";
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
            }
            try {
                FileOutputStream fos = null;
                // Append mode keeps earlier lines of the same day's file.
                fos = new FileOutputStream(logFilePath, true);
                String msg = time + " : " + context + "\r\n";
                try {
                    // The line is encoded with the platform default charset.
                    fos.write(msg.getBytes());
                    fos.close();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * ASTP目录下的文件路径
     *
     * @return
     */
    public String getAstpFilePath(String fileName) {
        String result = null;
        // Places the file directly in ASTP and does not notify the listener when storage is
        // unmounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().toString() + "/ASTP/";
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            result = path + fileName;
        }
        return result;
    }

    /**
     * 将字节数组写到文件
     *
     * @param path 路径
     * @param data 要写入的数据的字节数组
     * @return
     */
    public boolean writeFile(String path, byte[] data, int size) {
        // Writes the first size bytes and replaces any existing content. size must lie between 0
        // and data.length. The mounted check applies even when path points outside external
        // storage.
        boolean result = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogger.getInstance().log("mLogInfo", "Create File Failed");
                    return result;
                }
            }
            try {
                FileOutputStream fos = new FileOutputStream(path, false);
                try {
                    fos.write(data, 0, size);
                    fos.close();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogger.getInstance().log("mLogInfo", "Write File Failed");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppLogger.getInstance().log("mLogInfo", "NO File:" + e.toString());
            }
        }
        return result;
    }

    /**
     * 将二进制流文件转换成字节数组
     *
     * @param path
     * @return
     */
    public byte[] readFileBytes(String path) {
        // Reads the whole file into memory in 4 KB chunks. It returns null if the file cannot be
        // opened or read, and an empty array for an empty file.
        byte[] filerBytes = new byte[1024 * 4];
        FileInputStream onlineFilePathInBuf = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            onlineFilePathInBuf = new FileInputStream(path);
            int i = 0;
            while ((i = onlineFilePathInBuf.read(filerBytes)) != -1) {
                baos.write(filerBytes, 0, i);
            }
            return baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (onlineFilePathInBuf != null) {
                try {
                    onlineFilePathInBuf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
