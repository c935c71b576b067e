/*
 * Makes plain HTTP calls: a static GET that returns the whole response body, and an instance
 * download that streams a URL into a file while reporting start, percentage and finish to an
 * optional listener. The download stops when isCancel is set, and it reports its outcome in a map
 * whose code is "0" on success, "-1" on cancel or failure, or the HTTP status when that is not
 * 200. The progress field carries the last reported percentage and is not reset between downloads
 * on the same instance.
 */
package com.priberel.teacher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpUtil {
    /*
    请求服务器数据
     */
    public static String RequestService(String url) throws Exception {
        String result = "";
        HttpURLConnection connection = null;
        try {
            URL myUrl = new URL(url);
            connection = (HttpURLConnection) myUrl.openConnection();
            connection.connect();
            // Lines are appended without their line breaks, so a multi-line body comes back as one
            // joined line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            result = buffer.toString();
            reader.close();
        } catch (IOException ex) {
            Utility.DebugError(ex);
            throw new Exception("网络连接失败，请稍后再试！");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /*
    下载文件
     */
    public boolean isCancel;
    /**
     * Last percentage sent to onProgress, kept as a double so it is reported as text such as
     * "50.0".
     */
    private double progress;

    public HashMap<String, Object> downloadFromUrl(String url,
                                                   String filePath, HttpFileListener listener) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            double old_downfile_part = 0;
            URL downUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.connect();
            // Is -1 when the server sends no length; then no percentage is reported and the
            // download finishes when the stream ends.
            int fileSize = conn.getContentLength();// 根据响应获取文件大小
            int respCode = conn.getResponseCode();
            // Only status 200 is read; any other status calls onFinish and returns that status as
            // the code.
            if (respCode == 200) {
                long down_length = 0;
                byte[] buf = new byte[1024];
                InputStream inputStream = conn.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(filePath);
                try {
                    Utility.DebugMsg("开始下载，文件大小：" + fileSize);
                    if (listener != null) {
                        listener.onStart();
                    }
                    int offset = 0;
                    while ((offset = inputStream.read(buf)) != -1) {
                        if (isCancel)
                            break;
                        outputStream.write(buf, 0, offset);
                        down_length += offset;
                        if (listener != null) {
                            Utility.DebugMsg("已下载：" + down_length);
                            // Integer division on long values: with fileSize 2048 and 1024 bytes
                            // read, 1024*100/2048 gives 50, and onProgress fires only when this is
                            // at least one point above the last report.
                            if (fileSize > 0)
                                old_downfile_part = (down_length * 100 / fileSize);
                            if (fileSize > 0 && old_downfile_part - progress >= 1) {
                                progress = old_downfile_part;
                                listener.onProgress("" + progress);
                            }
                        }
                    }
                    // onFinish is only reported here when the byte count equals the advertised
                    // size, or the size is unknown and the download was not cancelled, so a
                    // cancelled or short download gets no finish event.
                    if (down_length == fileSize || (fileSize < 0 && !isCancel)) {
                        Utility.DebugMsg("下载完毕。");
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                    inputStream.close();
                    outputStream.flush();
                    if (!isCancel)
                        result.put("code", "0");
                    else {
                        result.put("code", "-1");
                        result.put("message", "下载已取消");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result.put("code", "-1");
                    result.put("message", "网络连接失败，请稍后再试");
                    new File(filePath).delete();
                    if (listener != null) {
                        listener.onFinish();
                    }
                } finally {
                    outputStream.close();
                }
            } else {
                if (listener != null) {
                    listener.onFinish();
                }
                result.put("code", "" + respCode);
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onFinish();
            }
            result.put("code", "-1");
            result.put("message", "网络连接失败，请稍后再试");
        }
        return result;
    }

    /**
     * Callbacks run on the thread executing downloadFromUrl; onFinish is also called on the
     * failure paths, so it does not by itself mean the file is complete.
     */
    public interface HttpFileListener {
        public void onStart();

        public void onProgress(String progress);

        public void onFinish();
    }
}
