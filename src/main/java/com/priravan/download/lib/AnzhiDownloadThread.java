/*
 * Downloads one byte range of an APK on a background thread working for a multi-threaded download
 * task. It writes what it reads into a temp file at the range's start offset and reports start,
 * progress, cancel, suspend, failure and completion back to that task. run drives a loop:
 * initNetwork opens a GET connection, executeDownload sends a Range header and follows redirects
 * (checked against an allowed-domain list) up to a fixed depth, and a 206 body is streamed in
 * buffer-sized chunks through fetchData. Failed or short attempts retry on a backup URL, with
 * separate counters for timeouts and for other errors. The connection, retry state and last HTTP
 * code are fields shared by all these methods.
 */
package com.priravan.download.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Process;

import com.priravan.common.net.ApnInfo;
import com.priravan.common.net.Connectivity;
import com.priravan.common.util.FileUtils;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;
import com.priravan.common.util.SystemUtils;
import com.priravan.download.lib.model.AnzhiDownloadInfo;
import com.priravan.download.lib.model.AnzhiDownloadThreadInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * 支持多线程下载的下载线程
 */
public class AnzhiDownloadThread extends Thread {
    private Context mContext = null;
    private AnzhiDownloadThreadInfo mThreadInfo = null;
    private AnzhiDownloadInfo mDownloadInfo = null;
    /**
     * Task that owns this thread; it receives every lifecycle callback and supplies the cancel
     * flag, the extra URL parameters and the split decision.
     */
    private AnzhiMutiThreadDownloadTask mDownloadTask = null;
    /**
     * Gives the next URL when isRetryReq is set, and the https form of the main URL for redirect
     * handling; each thread builds its own instance.
     */
    private AnzhiMutiThreadDownloadTask.BackUpUrl mBackupUrl = null;
    /**
     * Starts at 0, so the first chunk written always triggers a progress callback.
     */
    private long notifyTime; //进度更新的时间
    /**
     * Shared by the 200, empty-read, bad-status and generic-error paths; only a timeout that shows
     * progress resets it.
     */
    private int retryCnt = 0; //重试次数
    /**
     * Counts retries for socket timeouts that made no progress, capped by TIMEOUT_RETRIED_TIMES.
     */
    private int timeoutRetryCnt = 0;
    /**
     * Current connection; executeDownload replaces it when following a redirect, and run's finally
     * block disconnects and clears it after each pass.
     */
    private HttpURLConnection mConnection = null;
    /**
     * Set before a retry so the next initNetwork swaps in a backup URL; initNetwork clears it
     * again.
     */
    private boolean isRetryReq = false;
    private boolean isSilentDownload = false;
    /**
     * Set only by raiseError; tells run's generic handler that the failure was already reported,
     * so it stops instead of retrying.
     */
    private boolean isInterrupt = false;
    /**
     * Last response code, read by run to pick the 200 retry path and the 404 error type.
     */
    private int httpCode; //http返回码
    /**
     * Set by initNetwork from the task's split decision when mobile data is available, and false
     * otherwise.
     */
    private boolean splitDownload = false;
    /**
     * Bytes downloaded at the last socket timeout, or -1 before the first; lets run tell a stalled
     * timeout from one that still made progress.
     */
    private long bytesWhenTimeout = -1;
    
    /**
     * @param dInfo 下载包信息
     * @param threadInfo 该线程的下载信息
     * @param downloadTask 下载任务
     */
    public AnzhiDownloadThread(Context context, AnzhiDownloadThreadInfo threadInfo,
            AnzhiDownloadInfo dInfo, AnzhiMutiThreadDownloadTask downloadTask, boolean isSilent) {
        mContext = context;
        mThreadInfo = threadInfo;
        mDownloadInfo = dInfo;
        mDownloadTask = downloadTask;
        mBackupUrl = new AnzhiMutiThreadDownloadTask.BackUpUrl(context);
        isSilentDownload = isSilent;
        LogUtils.d("Download thread "+ this + " created, appId=" + mDownloadInfo.getAid() + ", isSilent="+isSilent);
    }
    
    /**
     * @param dInfo 下载包信息
     * @param threadInfo 该线程的下载信息
     * @param downloadTask 下载任务
     */
    public AnzhiDownloadThread(Context context, AnzhiDownloadThreadInfo threadInfo,
            AnzhiDownloadInfo dInfo, AnzhiMutiThreadDownloadTask downloadTask) {
        // Builds a thread with silent mode off, so losing Wi-Fi during a read does not fail it.
        this(context, threadInfo, dInfo, downloadTask, false);
    }

    public long getAppId() {
        return mDownloadInfo.getAid();
    }

    public long getDownloadSize() {
        return mThreadInfo.getThreadSize();
    }

    /**
     * run reads mThreadInfo on each use, so a replacement takes effect at its next access, with
     * range bounds and byte counts taken from the new object.
     */
    public void updateThreadInfo(AnzhiDownloadThreadInfo threadInfo) {
        mThreadInfo = threadInfo;
    }

    @Override
    public void run() {
        // Without these there is nothing to report to, so the thread exits without any callback.
        if (this.mDownloadInfo == null || this.mContext == null 
                || this.mDownloadTask == null) {
            return;
        }
        // lower priority of the thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        InputStream input = null;
        AnzhiMutiThreadDownloadTask.NewTempFile tFile = null;
        byte[] buffer = new byte[AnzhiMutiThreadDownloadTask.BUFFER_SIZE];
        boolean networkInited = false;
        // Network type is sampled once: a download that started on Wi-Fi is suspended at the top
        // of a later pass if Wi-Fi is gone, while one started on mobile data is never checked this
        // way.
        boolean isWifi = Connectivity.getInstance(mContext).isWifiConnected();
        
        mDownloadTask.onDownloadStart(mThreadInfo);
        retryCnt = 0;
        
        // Each pass makes one request. continue retries, break ends without the completion
        // callbacks, return ends after its own callback, and a pass that falls through reaches the
        // completion block at the bottom.
        while (true) {
            int bytesRead = 0;
            
            if (mDownloadTask.shouldCancel()) {
                LogUtils.w(Process.myTid() + " shut down ![1] pkgName=" + mDownloadInfo.getPackageName());
                mDownloadTask.onCanceled(mThreadInfo);
                return;
            }
            if (isWifi && !Connectivity.getInstance(mContext).isWifiConnected()) {
                mDownloadTask.onDownloadSuspended(mThreadInfo);
                LogUtils.w("network is form wifi to net, is paused!");
                return;
            }
            try {
                if (this.mConnection != null) {
                    this.mConnection.disconnect();
                }
                // finally resets networkInited whenever a connection was open, so each pass opens
                // a fresh connection, on a backup URL when isRetryReq was set.
                if (!networkInited) {
                    this.mConnection = this.initNetwork(null);
                    networkInited = true;
                }
                // A range that is already complete is not requested again; error info is recorded
                // and the pass falls through to the completion callbacks.
                if (this.mThreadInfo.isDownloadCompleted()) {
                    LogUtils.e("CurrentBytes = " + this.mThreadInfo.getCurrentBytes() + ", TotalBytes = " + this.getDownloadSize() + ", RangeFrom = " + this.mThreadInfo.getRangeFrom() + ". " + "The download should be finished now!");
                    this.mDownloadInfo.setErrorInfo("Suspicious currentBytes/rangeFrom!", Connectivity.getInstance(mContext).getCurrentApnInfo());
                }
                else {
                    String paramStr = getRangeParam();

                    // The URL argument feeds only validation, logging and the IP lookup; the
                    // request itself goes to the URL mConnection was opened with.
                    input = executeDownload(mConnection, mDownloadInfo.getIntegrateUrl(), paramStr, 0);
                    // A 200 gives no stream but is retried below like any answer that ignores the range.
                    if (input != null || this.httpCode == 200) {
                        // Finishes any temp file left from an earlier pass before opening a new
                        // one at the range's current start offset.
                        try {
                            if (tFile != null) {
                                tFile.writeDone();
                            }
                        } catch (Exception e1) {
                            LogUtils.e(e1);
                        }
                        
                        tFile = new AnzhiMutiThreadDownloadTask.NewTempFile();
                        tFile.openTemp(this.mThreadInfo.getRangeFrom(), mDownloadInfo.getApkPath());
                        if (this.httpCode == 200) {
                            LogUtils.e("Request fail, http code is " + this.httpCode);
                            // Each retry runs finally, which closes the temp file and connection,
                            // then pauses 2 seconds; once RETRIED_TIME retries are used, the
                            // failure is reported with error info naming the range.
                            if (retryCnt < AnzhiMutiThreadDownloadTask.RETRIED_TIME) {
                                ++retryCnt;
                                isRetryReq = true;
                                networkInited = false;
                                LogUtils.e("retry download with count:" + retryCnt);
                                try {
                                    Thread.sleep(2000L);
                                } catch (InterruptedException e) {
                                    LogUtils.e(e);
                                }
                                continue;
                            }
                            else {
                                if (!mDownloadInfo.hasErrorInfo()) {
                                    mDownloadInfo.setErrorInfo(200, "reached retry times(5)", paramStr, 
                                            Connectivity.getInstance(mContext).getCurrentApnInfo());
                                }
                                mDownloadTask.onDownloadFailed(mThreadInfo, true);
                                break;
                            }
                        }
                        else {
                            // Counts only this response's bytes, so an empty response can be told
                            // apart from a short one.
                            int totalRead = 0;
                            if (mDownloadTask.shouldCancel()) {
                                LogUtils.w(Process.myTid() 
                                        + " shut down ![2] pkgName=" + mDownloadInfo.getPackageName());
                                mDownloadTask.onCanceled(mThreadInfo);
                                return;
                            }
                            //开始传送数据
                            while (true) {
                                // input is non-null here, because executeDownload returns a stream
                                // only for 206 and the 200 case was handled above.
                                bytesRead = input.read(buffer);
                                if (bytesRead== -1) {
                                    break;
                                }
                                
                                // Silent downloads stop as soon as Wi-Fi drops, reported as a
                                // failure rather than a suspension.
                                if (isSilentDownload) {
                                    if (!Connectivity.getInstance(mContext).isWifiConnected()) {
                                        mDownloadTask.onDownloadFailed(mThreadInfo, true);
                                        LogUtils.w("silent down is canceled, cur is no wifi!! " 
                                                + mDownloadInfo.getPackageName());
                                        return;
                                    }
                                }
                                // InputStream.read on a non-empty buffer returns at least one byte
                                // or -1, so this records an error only if that contract is broken;
                                // reading carries on either way.
                                if (bytesRead <= 0) {
                                    mDownloadInfo.setErrorInfo(-1, "Read " + bytesRead + " bytes?", paramStr,
                                            Connectivity.getInstance(mContext).getCurrentApnInfo());
                                }
                                else {
                                    totalRead += bytesRead;
                                }

                                if (mDownloadTask.shouldCancel()) {
                                    LogUtils.w(Process.myTid() 
                                            + " shut down ![3] pkgName=" + mDownloadInfo.getPackageName());
                                    mDownloadTask.onCanceled(mThreadInfo);
                                    return;
                                }

                                // Writes the chunk and updates counters before the cancel and
                                // range checks, so bytes read just before a cancel are still
                                // saved.
                                fetchData(tFile, buffer, bytesRead);
                                if (!mDownloadTask.shouldCancel()) {
                                    // When the task has moved this thread's range end, the flag is
                                    // cleared and reading stops; the completion check below
                                    // decides what happens next.
                                    if (mThreadInfo.isRangeToChanged()) {
                                        LogUtils.e(" isRangeToChanged and Completed!");
                                        mThreadInfo.setRangeToChanged(false);
                                        break;
                                    }
                                }
                                else {
                                    LogUtils.w(Process.myTid() + " shut down ![4] pkgName=" + mDownloadInfo.getPackageName());
                                    mDownloadTask.onCanceled(mThreadInfo);
                                    return;
                                }
                                
                            }

                            //当前线程的下载范围未完成时继续请求
                            if (!mThreadInfo.isDownloadCompleted()) {
                                // for timeout or trim by server
                                long expectedLength = mThreadInfo.getThreadSize();
                                // Example: 1,000,000 bytes expected but the connection closes
                                // after 400,000; totalRead is non-zero, so the pass continues and
                                // asks again with a Range header built from the thread info,
                                // without counting a retry.
                                LogUtils.i("range " + paramStr + " read " + totalRead + " bytes, expected " + expectedLength);
                                
                                // An empty response uses up a retry; once RETRIED_TIME retries are
                                // gone, the pass falls through to the completion callbacks even
                                // though the range is incomplete.
                                if (totalRead == 0) {
                                    if (retryCnt < AnzhiMutiThreadDownloadTask.RETRIED_TIME) {
                                        ++retryCnt;
                                        isRetryReq = true;
                                        networkInited = false;
                                        LogUtils.e("retry download with count:" + retryCnt);
                                        continue;
                                    }
                                    // stop retrying to avoid endless loop
                                }
                                else {
                                    // 剩余的数据继续去请求
                                    continue;
                                }
                            }
                        }
                    }
                }
                
            } catch (SocketTimeoutException e1) {
                // Timeouts follow their own steps: the first only records the byte count and
                // retries the same URL, and later ones compare against that count.
                LogUtils.e(mThreadInfo.getThreadId() + "time out!");
                if (bytesWhenTimeout == -1) {
                    bytesWhenTimeout = mThreadInfo.getCurrentBytes();
                    continue;
                }
                // Progress since the last timeout clears both counters and retries on a backup
                // URL. Example: a timeout at 300 KB and another at 800 KB reset the counters, and
                // bytesWhenTimeout becomes 800 KB.
                if (bytesWhenTimeout != mThreadInfo.getCurrentBytes()) {
                    // 超时前仍有进展，重置重试计数
                    bytesWhenTimeout = mThreadInfo.getCurrentBytes();
                    isRetryReq = true;
                    networkInited = false;
                    retryCnt = 0;
                    timeoutRetryCnt = 0;
                    continue;
                }
                // A stalled timeout while the manager reports networking disabled suspends the
                // thread instead of failing it.
                if (AnzhiDownloadManager.getInstance(mContext).isNetworkDisabled()) {
                    mDownloadTask.onDownloadSuspended(mThreadInfo);
                    break;
                }
                if (timeoutRetryCnt < AnzhiMutiThreadDownloadTask.TIMEOUT_RETRIED_TIMES) {
                    ++timeoutRetryCnt;
                    isRetryReq = true;
                    networkInited = false;
                    LogUtils.e("Timeout retry download with count:" + timeoutRetryCnt);
                    continue;
                }
                // Timeout failure uses error type 1 and passes false to onDownloadFailed; every
                // other failure path in this class passes true.
                mDownloadInfo.setErrorType(1);
                mDownloadTask.onDownloadFailed(mThreadInfo, false);
                break;
            }
            catch (AnzhiMutiThreadDownloadTask.BadStatusCodeException e) {
                // Thrown by executeDownload for codes of 400 and above. It is retried at once on a
                // backup URL, without the 2-second pause used elsewhere; after the retries run
                // out, 404 maps to error type 8 and any other code to 2.
                LogUtils.e("download thread time out err with thread:", e);
                if (retryCnt < AnzhiMutiThreadDownloadTask.RETRIED_TIME) {
                    ++retryCnt;
                    isRetryReq = true;
                    networkInited = false;
                    LogUtils.w("retry download with count:" + retryCnt);
                    continue;
                }
                else {
                    mDownloadInfo.setErrorType(httpCode == 404 ? 8 : 2);
                    mDownloadTask.onDownloadFailed(mThreadInfo, true);
                    break;
                }
            } catch (Exception e1) {
                LogUtils.e("download thread network err with thread:", e1);
                this.mDownloadInfo.setErrorInfo(e1.getClass().getName() + ":" + e1.getMessage(), 
                        Connectivity.getInstance(mContext).getCurrentApnInfo());
                // raiseError already reported the failure and set isInterrupt, so the thread stops
                // without another callback.
                if (this.isInterrupt) {
                    break;
                }

                // 如果发生IO错误，而且APK文件被删除，则应该认为出错了
                if ((e1 instanceof IOException 
                        && !FileUtils.exists(this.mDownloadInfo.getApkPath()))) {
                    this.mDownloadInfo.setErrorType(12);
                    this.mDownloadTask.onDownloadFailed(this.mThreadInfo, true);
                    break;
                }
                
                long freeSpace = SystemUtils.getAvailableSpace(mDownloadInfo.getApkPath());
                // Less than 2097152 bytes (2 MiB) free at the APK path fails with error type 9
                // before any retry is spent.
                if (freeSpace < 2097152L) {
                    this.mDownloadInfo.setErrorType(9);
                    this.mDownloadTask.onDownloadFailed(mThreadInfo, true);
                    break;
                }
                else if (retryCnt < AnzhiMutiThreadDownloadTask.RETRIED_TIME) {
                    ++retryCnt;
                    isRetryReq = true;
                    networkInited = false;
                    LogUtils.e("retry download with count:" + retryCnt);
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e2) {
                        LogUtils.e(e2);
                    }
                    continue;
                }
                else if (AnzhiDownloadManager.getInstance(mContext).isNetworkDisabled()) {
                    mDownloadTask.onDownloadSuspended(mThreadInfo);
                    break;
                }
                else {
                    this.mDownloadInfo.setErrorType(2);
                    this.mDownloadTask.onDownloadFailed(this.mThreadInfo, true);
                    break;
                }
            } finally {
                // Runs after every pass, including continue, break and return, so each retry
                // starts with the stream closed, the connection dropped and the temp file
                // finished.
                try {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            LogUtils.w(e);
                        }
                        input = null;
                    }
                    
                    // Resetting networkInited here makes the next pass open a new connection.
                    if (this.mConnection != null) {
                        this.mConnection.disconnect();
                        this.mConnection = null;
                        networkInited = false;
                    }

                    if (tFile != null) {
                        tFile.writeDone();
                        tFile = null;
                    }
                } catch (IOException e2) {
                    LogUtils.w(e2);
                }
            }

            //通知下载任务该线程下载结束
            if (this.mDownloadTask != null) {
                mDownloadTask.onDownloadProgressed(mThreadInfo);
                mDownloadTask.onDownloadComplete(mThreadInfo, this);
            }
                
            break;
        }
    }
    
    /**
     * init the download network
     * @throws Exception
     */
    private HttpURLConnection initNetwork(String url) throws Exception {
        LogUtils.e("initNetwork");
        Connectivity conn = Connectivity.getInstance(mContext);
        
        // On mobile data the task decides from the APN whether this download is split; on other
        // networks splitDownload is false.
        if (conn.isMobileAvailable()) {
            ApnInfo apnInfo = conn.getCurrentApnInfo();
            String proxyStr = apnInfo.getProxy();
            String port = String.valueOf(apnInfo.getPort());
            LogUtils.i("apn=" + apnInfo.getApn() + ", mcc=" + apnInfo.getMcc() 
                    + ", proxy=" + proxyStr + ",port=" + port);
            
            splitDownload = this.mDownloadTask.isSplitPkg(apnInfo);
        }
        else {
            splitDownload = false;
        }

        HttpURLConnection con = null;
        String curUrl = url;
        
        // run passes null, meaning the download's main URL; redirects pass the target URL.
        if (curUrl == null) {
            curUrl = this.mDownloadInfo.getIntegrateUrl();
        }
        // A pending retry swaps in the backup URL derived from the current one and consumes the
        // flag, so nextUrl is called once per retry.
        if (isRetryReq) {
            curUrl = this.mBackupUrl.nextUrl(curUrl);
            isRetryReq = false;
        }
        // Extra GET parameters from the task are appended to every URL, including redirect and
        // backup targets.
        curUrl = this.mDownloadTask.appendHttpGetParam(curUrl);

        if (curUrl.startsWith("https://")) {
            con = createHttpsConnection(curUrl);
        }
        else {
            con = (HttpURLConnection) new URL(curUrl).openConnection();
        }
        
        con.setDoInput(true);
        // setRequestMethod can throw ProtocolException; the method then returns null instead of a
        // connection.
        try {
            con.setRequestMethod("GET");
            // Connect and read timeouts are 60 seconds each, and either reaches run as
            // SocketTimeoutException.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            con.setRequestProperty("Connection", "Keep-Alive");
        }
        catch (ProtocolException e) {
            LogUtils.e(e);
            con = null;
        }
        return con;
    }
    
    private HttpURLConnection createHttpsConnection(String url) 
            throws IOException {
        // 使用系统默认的证书校验和主机名校验
        return (HttpsURLConnection) new URL(url).openConnection();
    }
    /**
     * 判断域名是否在允许下载的域名列表中
     */
    private boolean matchDomain(String domain) {
        // Returns true for the first pattern in the configured allowed list that matches the host
        // by wildcard. An empty host or a missing list gives false, so such a redirect counts as
        // outside the list.
        boolean result = false;
        if (!StringUtils.isEmpty(domain)) {
            String[] domains = AnzhiDownloadConfig.getAllowedDownloadDomains();
            if (domains == null) {
                return result;
            }
            
            for (String domainWildcard : domains) {
                LogUtils.e("match domain " + domain + " by wildcard " + domainWildcard);
                if (StringUtils.matchByWildcard(domain, domainWildcard)) {
                    return true;
                }
                else {
                    continue;
                }
            }
        }
        return result;
    }
    
    /**
     * 判断返回码是否在codeList中
     */
    private boolean matchCode(int code, int[] codeList) {
        // Linear scan; a null list matches nothing, so a missing config entry turns off the header
        // report or redirect check that uses it.
        boolean result = false;
        
        if (codeList == null) {
            return result;
        }
        
        for (int c : codeList) {
            if (code == c) {
                return true;
            }
        }
        
        return result;
    }
    
    
    /**
     * 将读取的数据写入临时文件并更新下载进度
     * @throws IOException
     */
    private void fetchData(AnzhiMutiThreadDownloadTask.NewTempFile tFile,byte[] buffer, int bytesRead) 
            throws IOException {
        // Writes first, then adds to both the download total and this thread's count, so a write
        // that throws leaves the counters unchanged.
        tFile.write2Tmp(buffer, bytesRead);
        //增加当前下载量
        this.mDownloadInfo.addDownloadBytes(bytesRead);
        //更新该线程已下载的数据量的大小
        mThreadInfo.addDownloadedBytes(bytesRead);
        
        // Progress callbacks are throttled; notifyTime moves only when one fires.
        if (reachRefresh(mDownloadInfo, bytesRead)) {
            notifyTime = System.currentTimeMillis();
            LogUtils.v(Process.myTid() + ", " 
                    + this.mDownloadInfo.getPackageName() + " downloaded " 
                    + mThreadInfo.getCurrentBytes() + " bytes");
            
            mDownloadTask.onDownloadProgressed(mThreadInfo);
        }
    }
    
    /**
     * True once more than MIN_PROGRESS_TIME milliseconds have passed since notifyTime. Example: if
     * the limit were 500 and notifyTime 10,000, a chunk at 10,400 would be skipped and one at
     * 10,501 would notify.
     */
    private boolean reachRefresh(AnzhiDownloadInfo dInfo, int downCnt) {
        //距上次通知超过一定时间则通知界面刷新
        if ((System.currentTimeMillis() - notifyTime) > AnzhiMutiThreadDownloadTask.MIN_PROGRESS_TIME) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 发起下载请求并处理重定向，返回206时返回数据流
     */
    private InputStream executeDownload(HttpURLConnection con, String url, 
            String rangeParam, int recursiveNum) throws Exception {
        InputStream input = null;
        Long startConnectTime = null;
        String curUrl = url;
        String appendUrl = null;

        // Depth guard: calls at depth 0, 1 and 2 make a request, and a call at depth 3 returns
        // null without one. At most three requests are made along a redirect chain, after which
        // run gets no stream and falls through.
        if (recursiveNum > 2) {
            return input;
        }
        
        //对http 302进行处理 
        appendUrl = mDownloadTask.appendHttpGetParam(curUrl);
        LogUtils.v("download url:" + appendUrl);
        // 校验url格式
        URI.create(appendUrl);
        // Every hop, including redirect targets, asks for the same range.
        con.setRequestProperty("Range", rangeParam);
        LogUtils.v("range:" + rangeParam);
        
        // Cleared first so a failed or redirected request keeps no IP from an earlier attempt; it
        // is set again only for a 206.
        mDownloadInfo.setDestIp("");
        startConnectTime = System.currentTimeMillis();
        // getResponseCode sends the request, so a connect or read timeout surfaces here.
        this.httpCode = con.getResponseCode();
        boolean isRedirectCodeResp = false;
        if (this.httpCode >= 300 && this.httpCode < 400) {
            isRedirectCodeResp = true;
        }
        LogUtils.i("Download APK httpCode = " + httpCode);
        
        //获取http返回头部
        Map<String, List<String>> headers = con.getHeaderFields();
        if (headers != null) {
            int[] redirectCodes = AnzhiDownloadConfig.getRedirectCodes();
            int[] reportHeaderCodes = AnzhiDownloadConfig.getReportHeaderCodes();
            URI redirectUri = null;

            // Headers are saved for any 3xx and for codes in the report config, one key=firstValue
            // per line; only a key spelled exactly Location supplies the redirect target.
            if (isRedirectCodeResp || matchCode(httpCode, reportHeaderCodes)) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = headers.keySet();

                for (String key : keys) {
                    List<String> values = headers.get(key);
                    sb.append(key).append('=').append(values.get(0)).append('\n');
                    if ("Location".equals(key) && !StringUtils.isEmpty(values.get(0))) {
                        redirectUri = URI.create(values.get(0));
                        LogUtils.e("Find the redirect url " + values.get(0));
                    }
                }
                mDownloadInfo.setHeaderInfo(this.httpCode, sb.toString());
                LogUtils.e("save header " + sb.toString());
            }
            
            // Codes in the configured redirect list are checked against the allowed domains; other
            // 3xx codes fall to the else branch and follow Location unchecked.
            if (matchCode(httpCode, redirectCodes)) {
                String httpsUrl = null;
                int redirectType = AnzhiDownloadConfig.getRedirectOptType();

                // Outside the allowed list, redirectType decides: 2 reports an error and stops the
                // thread, 1 switches to the https form of the main URL when that differs from it,
                // and any other value follows the redirect.
                if (redirectUri != null && !matchDomain(redirectUri.getHost())) {
                    // 对于白名单之外的域名进行处理
                    boolean followRedirect = true;
                    switch (redirectType) {
                        case 2:
                            // raise a error and exit
                            raiseError("raise error for redirect");
                        case 1:
                            httpsUrl = this.mBackupUrl.getHttpsUrl(mDownloadInfo.getIntegrateUrl());
                            // An empty https URL leaves followRedirect true, so the outside
                            // redirect is followed anyway.
                            if (!StringUtils.isEmpty(httpsUrl)) {
                                // When the main URL is already the https one, the redirect is
                                // dropped and the method returns null with the 3xx code still in
                                // httpCode.
                                if (httpsUrl.equals(this.mDownloadInfo.getIntegrateUrl())) {
                                    // 当前已是https地址，不再跟随重定向
                                    followRedirect = false;
                                }
                                else {
                                    // Error type 10 and its info are recorded even though the
                                    // download carries on over https.
                                    this.mDownloadInfo.setErrorType(10);
                                    this.mDownloadInfo.setErrorInfo(-2, 
                                            "redirect to https " + httpsUrl, getRangeParam(),
                                            Connectivity.getInstance(mContext).getCurrentApnInfo());
                                    
                                    if (mConnection != null) {
                                        mConnection.disconnect();
                                    }
                                    mConnection = initNetwork(httpsUrl);
                                    return executeDownload(mConnection, httpsUrl, rangeParam, recursiveNum + 1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (followRedirect) {
                        curUrl = redirectUri.toString();
                        if (mConnection != null) {
                            mConnection.disconnect();
                        }
                        mConnection = initNetwork(curUrl);
                        return executeDownload(mConnection, curUrl, rangeParam, recursiveNum + 1);
                    }
                }
                else if (redirectUri != null) {
                    // 白名单内的域名直接跟随重定向
                    curUrl = redirectUri.toString();
                    if (mConnection != null) {
                        mConnection.disconnect();
                    }
                    mConnection = initNetwork(curUrl);
                    return executeDownload(mConnection, curUrl, rangeParam, recursiveNum + 1);
                }
            }
            else if (isRedirectCodeResp) {
                if (redirectUri != null) {
                    curUrl = redirectUri.toString();
                    if (mConnection != null) {
                        mConnection.disconnect();
                    }
                    mConnection = initNetwork(curUrl);
                    return executeDownload(mConnection, curUrl, rangeParam, recursiveNum + 1);
                }
            }
        }
        
        // Checked after redirect handling, so 4xx and 5xx codes reach run as
        // BadStatusCodeException carrying the code.
        if (this.httpCode >= 400) {
            throw new AnzhiMutiThreadDownloadTask.BadStatusCodeException("http code " + this.httpCode, this.httpCode);
        }

        //如果返回时部分数据
        if (this.httpCode == 206) {
            // Only 206 yields a stream; 200, unfollowed 3xx codes and other codes below 400 return
            // null.
            input = con.getInputStream();

            // log download server IP
            try {
                Uri tmpUri = Uri.parse(appendUrl);
                // Resolves the host of the url argument, which on a retry may differ from the
                // backup host actually contacted; any failure is swallowed so it cannot fail the
                // download.
                InetAddress ip = InetAddress.getByName(tmpUri.getHost());
                if (ip != null) {
                    mDownloadInfo.setDestIp(ip.getHostAddress());
                }
            } catch (Exception e) {
            }

            String contentType = (con.getContentType() == null ? "null" : con.getContentType());
            LogUtils.i(rangeParam + " returned " + this.httpCode + ", Content-Type:" + contentType 
                    + " Content-Length:" + con.getContentLength());
            LogUtils.i("Use check content...");
            
            // Passes the milliseconds elapsed between sending the request and getting the 206
            // headers.
            this.mDownloadInfo.setCreateTime(System.currentTimeMillis() - startConnectTime);
            mDownloadTask.startTrackingSpeed();
        }
        
        return input;
    }
    
    /**
     * Records error type 11 and the current range and reports failure, then sets isInterrupt and
     * throws so run's generic handler stops without retrying.
     */
    private void raiseError(String errmsg) throws Exception {
        if (this.mDownloadTask != null) {
            this.mDownloadInfo.setErrorType(11);
            this.mDownloadInfo.setErrorInfo(-3, errmsg, getRangeParam(), 
                    Connectivity.getInstance(mContext).getCurrentApnInfo());
            this.mDownloadTask.onDownloadFailed(mThreadInfo, true);
        }
        this.isInterrupt = true;
        throw new Exception("Interrupt for raise error!");
    }
    
    /**
     * Example: rangeFrom 1048576 and rangeTo 2097151 give bytes=1048576-2097151, both ends
     * inclusive as HTTP ranges are.
     */
    private String getRangeParam() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("bytes=");
        sb.append(this.mThreadInfo.getRangeFrom()).append('-').append(this.mThreadInfo.getRangeTo());
        return sb.toString();
    }
    
    /**
     * Reads with a single read call, so it may get fewer than len bytes, and decodes them with the
     * platform default charset. A len of 0 or less returns "no content!" without touching the
     * stream, and a null stream returns null. A failed read, including end of stream, is logged
     * and returns null, and the stream is closed whenever len is positive.
     */
    private String getContent(InputStream input, int len) throws IOException {
        String content = null;
        String errorHint = null;
        
        if (len <= 0) {
            errorHint = "no content!";
            content = errorHint;
        } else {
            try {
                if (input != null) {
                    try {
                        byte[] tmpBuf = new byte[len];
                        int readLen = input.read(tmpBuf);
                        content = new String(tmpBuf, 0, readLen);
                        return content;
                    } catch (Exception ex) {
                        errorHint = ex.getClass().getName()
                                + ":" + ex.getMessage();
                        LogUtils.w(errorHint);
                    }
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }
        
        return content;
    }
}
