/*
 * Keeps a cache of downloaded resources under the app cache directory, in saas_cache plus a
 * caller-chosen subdirectory, and names each file by the MD5 of its URL. handleDownload brings a
 * subdirectory in line with a wanted URL list. It deletes files whose names match no wanted URL,
 * drops the URLs already present, makes sure the directory exists, and passes each remaining URL
 * to handleDown. handleDown writes the response stream to the MD5-named file from its success
 * callback. getDirInAllFilePath lists the names now present, so callers can see what is cached.
 */
package com.fl.saas.base.rest;

import android.content.Context;
import android.text.TextUtils;

import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.FileHelper;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.MD5Utils;
import com.fl.saas.config.utils.net.IJsonDataTrans;
import com.fl.saas.config.utils.net.YdHttp;
import com.fl.saas.config.utils.net.bean.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PreResManager {
   
    private static final String SDK_CACHE_DIR = "saas_cache";
    public static final String RAIN_CACHE = "RainRed";

    /**
     * description: 返回sdk缓存目录下该子目录中所有文件的文件名，目录不存在时返回空列表
     */
    public static List<String>getDirInAllFilePath(Context context, String url) { 
        if (TextUtils.isEmpty(url)) {
            return new ArrayList<>();
        }
        File cacheFile = context.getCacheDir();
        // The url parameter is a subdirectory name, not a download address: for example "RainRed"
        // resolves to <cacheDir>/saas_cache/RainRed.
        String dir = SDK_CACHE_DIR + File.separator + url; 
        final File downLoadFile = new File(cacheFile, dir);
        if (downLoadFile.exists() && downLoadFile.isDirectory()) {
            return FileHelper.getFileNamesInDirectory(downLoadFile);
        }
        return new ArrayList<>();
    }

    /***
     * 如果传进来的urls为空就清除之前的预加载目录，如果urls不为空就清除多余的不需要的文件，并下载缺少的文件
     */
    public static void handleDownload(String path, List<String> urls) {
        // Without an application context there is no cache directory to work on, so the call does
        // nothing.
        Context context = DeviceUtil.getContext();
        if (context == null) {
            return;
        }
        File cacheFile = context.getCacheDir();
        String filePathBase = cacheFile.getPath();
        String dir = SDK_CACHE_DIR + File.separator + path;
        final File downLoadFile = new File(cacheFile, dir);

        // An empty or null list clears the files inside the directory but keeps the directory.
        if (urls == null || urls.isEmpty()) {
            if (downLoadFile.exists() && downLoadFile.isDirectory()) {
                FileHelper.deleteAllFilesInDirectory(downLoadFile);
            }
            return;
        }

        // Keyed by MD5 file name and mapped back to the URL, so duplicate URLs collapse into one
        // entry and are fetched once.
        Map<String, String> map = new HashMap<>();
        for (String item : urls) {
            String name = MD5Utils.getMD5(item);
            map.put(name, item);
        }

        // Example: wanted {A, B} with md5(A) and md5(C) on disk; md5(C) is deleted, md5(A) is
        // removed from the map, and only B is left to download.
        if (downLoadFile.exists()) {
            if (downLoadFile.isDirectory()) {
                File[] files = downLoadFile.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String name = file.getName();
                        if (!map.containsKey(name)) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            map.remove(name);
                        }
                    }
                }
            } else {
                // A plain file at the directory's path is removed so that mkdirs below can create
                // the directory there.
                try {
                    downLoadFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Every wanted file is already cached.
        if (map.isEmpty()) {
            return;
        }

        if (!downLoadFile.exists()) {
            try {
                downLoadFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If the directory still can't be made, downloads would have nowhere to be written.
        if (!downLoadFile.exists()) {
            return;
        }

        for (String item : map.values()) {
            // Rebuilds the same absolute path as downLoadFile from the cache path and the relative
            // dir.
            String dirName = filePathBase + File.separator + dir;
            handleDown(dirName, item);
        }
    }


    /***
     * 下载url对应的文件到dirName目录下，文件名为url的MD5
     */
    private static void handleDown(final String dirName, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        YdHttp.getFile(url, new IJsonDataTrans<InputStream>() {
            @Override
            public void onSuccess(Response<InputStream> response) {
                // The name must match the MD5 key used in handleDownload, or the next
                // reconciliation would delete the file as unwanted.
                String filePath = dirName + File.separator + MD5Utils.getMD5(url);
                File file = new File(filePath);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        FileHelper.deleteAllFilesInDirectory(file);
                    } else {
                        file.delete();
                    }
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try (OutputStream out = new FileOutputStream(file);
                     InputStream inputStream = response.getData()) {
                    // Copies in 1 KB chunks, and try-with-resources closes both streams even when
                    // the copy fails.
                    byte[] buffer = new byte[1024];
                    int numRead;
                    while ((numRead = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, numRead);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A cut-off copy is not kept under the final name, so a later call fetches it again.
                    file.delete();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Failure only logs; no file is created, so the URL counts as missing on the next
                // handleDownload and is requested again.
                LogcatUtil.d(String.format(Locale.CHINA, "PreResManager, onFailure, code:%d, msg:%s, url:%s",
                        code, msg, url));
            }
        });
    }
}
