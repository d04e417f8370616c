/*
 * Downloads an APK from a URL on a background thread and opens the package installer when the
 * download completes. checkAndDown derives a task id from the URL, refuses to start again while
 * that id is queued, and probes the size with a HEAD request. It then hands an AnzhiDownloadInfo
 * to the shared executor, whose callback shows toasts on start and on failure.
 */
package com.priravan.usercenter.single.sdk.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.priravan.common.util.LogUtils;
import com.priravan.download.lib.AnzhiDownloadConfig;
import com.priravan.download.lib.AnzhiDownloadTaskExecutor;
import com.priravan.download.lib.AnzhiMutiThreadDownloadTask;
import com.priravan.download.lib.model.AnzhiDownloadInfo;
import com.priravan.plugin.framework.PluginPage;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网页中链接的APK，完成后打开安装
 */
public class UcdownLoadManage {
    public static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * One instance for the process, bound to the application context of the first page that asks
     * for it.
     */
    private static UcdownLoadManage sInstance;
    private final Context mContext;

    private UcdownLoadManage(Context context) {
        mContext = context;
    }

    public static synchronized UcdownLoadManage getInstance(PluginPage page) {
        if (sInstance == null) {
            sInstance = new UcdownLoadManage(page.getApplicationContext());
        }
        return sInstance;
    }

    public void checkAndDown(final String url, final PluginPage page) {
        // Masking the sign bit keeps the id non-negative; for example, a hash of -1 becomes
        // 2147483647. Equal URLs always give equal ids, so the queue check catches a repeat
        // request.
        final long aid = url.hashCode() & 0x7fffffffL;
        if (AnzhiDownloadTaskExecutor.getInstance().isInQueue(aid)) {
            page.showToastSafe("正在下载");
            return;
        }
        // The HEAD probe and the file setup run off the calling thread so they never block it.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod("HEAD");
                    // This is -1 when the server sends no Content-Length, and that value is passed
                    // on as the size.
                    long size = con.getContentLengthLong();
                    con.disconnect();
                    // The file is named after the last segment of the URL path; when the URL has
                    // no path it falls back to the id plus ".apk".
                    String name = Uri.parse(url).getLastPathSegment();
                    File dir = new File(AnzhiDownloadConfig.getDownloadDir(mContext, aid, mContext.getPackageName()));
                    dir.mkdirs();
                    final File apk = new File(dir, name == null ? aid + ".apk" : name);
                    AnzhiDownloadInfo info = new AnzhiDownloadInfo(aid, apk.getName(), mContext.getPackageName(), url,
                            apk.getPath(), size);
                    AnzhiMutiThreadDownloadTask task = new AnzhiMutiThreadDownloadTask(mContext, info);
                    task.setDownloadCallback(new AnzhiMutiThreadDownloadTask.DownloadCallback() {
                        @Override
                        public void onDownloadStart(AnzhiDownloadInfo downloadInfo) {
                            page.showToastSafe("开始下载" + downloadInfo.getAppName());
                        }

                        @Override
                        public void onDownloadComplete(AnzhiDownloadInfo downloadInfo) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
                            // Needed because the application context starts the installer outside
                            // any Activity task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void onDownloadFailed(AnzhiDownloadInfo downloadInfo) {
                            page.showToastSafe("下载失败");
                        }

                        @Override
                        public void onDownloadProgressed(AnzhiDownloadInfo downloadInfo) {
                        }

                        @Override
                        public void onDownloadSuspended(AnzhiDownloadInfo downloadInfo) {
                        }
                    });
                    AnzhiDownloadTaskExecutor.execute(task);
                } catch (Exception e) {
                    LogUtils.e("checkAndDown " + url, e);
                    page.showToastSafe("下载失败");
                }
            }
        }.start();
    }
}
