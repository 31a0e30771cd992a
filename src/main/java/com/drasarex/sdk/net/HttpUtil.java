/*
 * Sends HTTP requests with HttpURLConnection and returns the response as a string, a bitmap or a
 * saved file. doPost sends a URL-encoded form body, doFilePost writes a multipart/form-data body
 * by hand, and doGet and the download methods send plain GET requests. Most requests carry the
 * authorization code in a custom header. Every request method reads the body only on status 200
 * and otherwise returns null. read gathers a stream into bytes, and inputStreamToFile copies a
 * stream to disk with progress callbacks.
 */
package com.drasarex.sdk.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {


    /**
     * Times are in milliseconds: 30 000 to connect, 15 000 per read, and 300 000 per read for the
     * download that sends no authorization header.
     */
    private static final int CONNECT_TIME = 30 * 1000;
    private static final int READ_TIME = 15 * 1000;
    private static final int DOWNLOAD_TIME = 5 * 60 * 1000;

    public static final String TAG = "HTTP";

    /**
     * 发送Post请求
     *
     * @param path              ---请求地址
     * @param params            ---请求数据
     * @param encoding          ---数据编码方式
     * @param authorizationCode ---HiAR API 授权码
     * @return 响应内容，响应码不是 200 时为 null
     * @throws IOException
     */
    public static String doPost(String path, Map<String, String> params, String encoding, String authorizationCode) throws IOException {
        StringBuilder data = new StringBuilder();
        // Each pair becomes key=encodedValue followed by &, and the last & is removed; for
        // example, {a: "x y"} with UTF-8 gives "a=x+y". Keys are not encoded. Null or empty params
        // give an empty body.
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                data.append(entry.getKey()).append("=");
                data.append(URLEncoder.encode(entry.getValue(), encoding));
                data.append("&");
            }
            data.deleteCharAt(data.length() - 1);
        }
        Log.i(TAG, data.toString());
        // Content-Length is the length of these bytes, so it matches exactly what is written to
        // the stream below.
        byte[] entity = data.toString().getBytes();
        URL url = new URL(path);
        HttpURLConnection conn = getHttpURLConnection(path, "POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
        conn.setRequestProperty("HiARAuthorization", authorizationCode);
        OutputStream outStream = conn.getOutputStream();
        outStream.write(entity);
        // The first getResponseCode call completes the request and reads the status; the next call
        // returns the same stored code.
        Log.i("HttpUtil", "doPost: ResponseCode:" + conn.getResponseCode());
        String result = null;
        if (conn.getResponseCode() == 200) {
            // The body bytes are turned into text with the platform default charset.
            byte[] data1 = read(conn.getInputStream());
            result = new String(data1);
        }
        return result;

    }

    /**
     * Shortcut overloads that fix the encoding to UTF-8; this one sends an empty body.
     */
    public static String doPost(String path, String authorizationCode) throws IOException {
        return doPost(path, null, "UTF-8", authorizationCode);
    }


    public static String doPost(String path, Map<String, String> params, String authorizationCode) throws IOException {
        return doPost(path, params, "UTF-8", authorizationCode);
    }

    /**
     * 发送Get 请求
     *
     * @param path              ---请求地址
     * @param authorizationCode ---HiAR API 授权码
     * @return 响应内容，响应码不是 200 时为 null
     * @throws IOException
     */
    public static String doGet(String path, String authorizationCode) throws IOException {
        // Sets the same timeouts and headers as getHttpURLConnection, and adds X-Requested-With
        // and the authorization header.
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(CONNECT_TIME);
        conn.setReadTimeout(READ_TIME);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Charset", "UTF-8,*;q=0.5");
        conn.setRequestProperty("Accept-Language", "zh-CN");
        conn.setRequestProperty("User-Agent", "Android WYJ");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("HiARAuthorization", authorizationCode);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        Log.i("HttpUtil", "doGet: getResponseCode:" + conn.getResponseCode());
        String result = null;
        if (conn.getResponseCode() == 200) {
            byte[] data = read(conn.getInputStream());
            result = new String(data);
        }

        return result;
    }

    /**
     *
     * @param path - 请求地址
     * @param method - 请求方式  (GET,POST,PUT...)
     * @return 设置好超时和请求头的连接
     * @throws IOException
     */
    private static HttpURLConnection getHttpURLConnection(String path, String method) throws IOException {
        // Returns a connection that is not yet connected, so callers can still add headers or
        // enable output before their first stream or response call opens it.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url
                .openConnection();
        conn.setConnectTimeout(CONNECT_TIME);
        conn.setReadTimeout(READ_TIME);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Charset", "UTF-8,*;q=0.5");
        conn.setRequestProperty("Accept-Language", "zh-CN");
        conn.setRequestProperty("User-Agent", "Android WYJ");
        conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        return conn;
    }

    /**
     * 从输入流读取数据，读完后关闭输入流
     *
     * @param inStream ---输入流
     * @return 读到的全部字节
     * @throws IOException
     */
    public static byte[] read(InputStream inStream) throws IOException {
        // Copies in 1 KB chunks until read returns -1, so it blocks until the server ends the
        // stream or a read timeout throws; the whole body is held in memory.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * 上传文件、数据
     *
     * @param path          ---请求地址
     * @param params        ---表单数据
     * @param files         ---表单文件
     * @param authorization ---HiAR API 授权码
     * @return 响应内容，响应码不是 200 时为 null
     * @throws IOException
     */
    public static String doFilePost(String path, Map<String, String> params,
                                    Map<String, File> files, String authorization) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("user-agent", "Android WYJ");
        conn.setRequestProperty("Charsert", "UTF-8");
        conn.setRequestProperty("HiARAuthorization", authorization);

        // Each part begins with "--" plus this boundary and a CRLF, and the body ends with "--"
        // boundary "--"; no part's content may contain the boundary.
        String BOUNDARY = "----WebKitFormBoundaryDwvXSRMl0TBsL6kW";
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        OutputStream outputSteam = new DataOutputStream(conn.getOutputStream());
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        //内容之间的分割
        left.append("--" + BOUNDARY + "\r\n");
        //内容之间的分割时尾部的分割
        right.append("--" + BOUNDARY + "--\r\n");

        String endData = right.toString();
        byte[] fileByteData = endData.getBytes();

        // File parts come first, each as a header naming the field and the file, a blank line, the
        // file bytes copied in 1 KB chunks, and a closing CRLF; for example, key "pic" with a.jpg
        // gives name="pic";filename="a.jpg", and the part is labeled image/jpg.
        if (files != null && !files.isEmpty()) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();

                StringBuilder fileBuilder = new StringBuilder();
                fileBuilder.append("Content-Disposition: form-data;");
                fileBuilder.append("name=\"" + entry.getKey() + "\";");
                fileBuilder.append("filename=\"" + file.getName() + "\"\r\n");
                String strData = left.toString() + fileBuilder.toString();
                strData += "Content-Type: image/jpg" + "\r\n\r\n";
                outputSteam.write((strData).getBytes());
                DataInputStream dataInputStream = new DataInputStream(
                        new FileInputStream(file));
                // The finally closes each file even when a write to the connection throws.
                try {
                    int len = 0;
                    byte[] fileByte = new byte[1024];
                    while ((len = dataInputStream.read(fileByte)) != -1) {
                        outputSteam.write(fileByte, 0, len);
                    }
                    outputSteam.write(("\r\n").getBytes());
                } finally {
                    dataInputStream.close();
                }
            }
        }
        // Text fields follow the files, each as a header, a blank line, the raw value and a CRLF;
        // values are written as they are, with no encoding.
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                StringBuilder dataBuilder = new StringBuilder();
                dataBuilder.append("Content-Disposition: form-data; ");
                dataBuilder.append("name=\"" + entry.getKey() + "\"");
                String dataStr = left.toString() + dataBuilder.toString();
                dataStr += "\r\n\r\n" + entry.getValue() + "\r\n";
                outputSteam.write((dataStr).getBytes());
            }
        }

        // The closing delimiter has to come after all the parts.
        outputSteam.write(fileByteData);


        outputSteam.flush();
        // Closing the request stream ends the body before the status is read below.
        outputSteam.close();

        String result = null;
        if (conn.getResponseCode() == 200) {
            byte[] data = read(conn.getInputStream());
            result = new String(data);
        }

        return result;
    }

    /**
     * Uses the same multipart layout as the file-map version, but the file part comes from a byte
     * array under the fixed field name and file name image; with null data, only the text fields
     * are sent.
     */
    public static String doFilePost(String path, Map<String, String> params, byte[] data,
                                    String authorization) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("user-agent", "Android WYJ");
        conn.setRequestProperty("Charsert", "UTF-8");
        conn.setRequestProperty("HiARAuthorization", authorization);

        String BOUNDARY = "----WebKitFormBoundaryDwvXSRMl0TBsL6kW";
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        OutputStream outputSteam = new DataOutputStream(conn.getOutputStream());
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        //内容之间的分割
        left.append("--" + BOUNDARY + "\r\n");
        //内容之间的分割时尾部的分割
        right.append("--" + BOUNDARY + "--\r\n");

        String endData = right.toString();
        byte[] fileByteData = endData.getBytes();

        if (data != null) {
            StringBuilder fileBuilder = new StringBuilder();
            fileBuilder.append("Content-Disposition: form-data;");
            fileBuilder.append("name=\"" + "image" + "\";");
            fileBuilder.append("filename=\"" + "image" + "\"\r\n");
            String strData = left.toString() + fileBuilder.toString();
            strData += "Content-Type: image/jpg" + "\r\n\r\n";
            outputSteam.write((strData).getBytes());
            outputSteam.write(data);
            outputSteam.write(("\r\n").getBytes());

        }
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                StringBuilder dataBuilder = new StringBuilder();
                dataBuilder.append("Content-Disposition: form-data; ");
                dataBuilder.append("name=\"" + entry.getKey() + "\"");
                String dataStr = left.toString() + dataBuilder.toString();
                dataStr += "\r\n\r\n" + entry.getValue() + "\r\n";
                outputSteam.write((dataStr).getBytes());
            }
        }

        outputSteam.write(fileByteData);


        outputSteam.flush();
        outputSteam.close();

        String result = null;
        if (conn.getResponseCode() == 200) {
            byte[] resp = read(conn.getInputStream());
            result = new String(resp);
        } else {
            // Logs the failing status and then returns null.
            Log.e("cloud", "responseCode: " + conn.getResponseCode());
        }

        return result;
    }

    /**
     * Uses getHttpURLConnection with no authorization header. decodeStream returns null for data
     * it cannot decode, so a null result means either a status other than 200 or a body that is
     * not a readable image.
     */
    public static Bitmap doGetBitmap(String path) throws IOException {
        HttpURLConnection conn = getHttpURLConnection(path, "GET");
        Bitmap result = null;
        try {
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                try {
                    result = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            }
        } finally {
            // Disconnects in every case, including when decoding or the status call throws.
            conn.disconnect();
        }
        return result;
    }

    /**
     * Authorized download with the 15 s read timeout; a pause longer than that between reads makes
     * inputStreamToFile catch the timeout and return null.
     */
    public static File doGetDownloadFile(String path, String authorizationCode, String targetFilePath, DownloadListener downloadListener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(CONNECT_TIME);
        conn.setReadTimeout(READ_TIME);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Charset", "UTF-8,*;q=0.5");
        conn.setRequestProperty("Accept-Language", "zh-CN");
        conn.setRequestProperty("User-Agent", "Android WYJ");
        conn.setRequestProperty("HiARAuthorization", authorizationCode);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        Log.i("HttpUtil", "doPostDownloadFile: getResponseCode:" + conn.getResponseCode());
        File file = null;
        if (conn.getResponseCode() == 200) {
            // getContentLength is -1 when the server sends no length, and the listener then
            // receives -1 as the total.
            file = inputStreamToFile(conn.getInputStream(), targetFilePath, conn.getContentLength(), downloadListener);
        }
        return file;
    }

    /**
     * Like the authorized version, but without the authorization header and with the five-minute
     * read timeout for large files.
     */
    public static File doGetDownloadFile(String path, String targetFilePath, DownloadListener downloadListener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(CONNECT_TIME);
        conn.setReadTimeout(DOWNLOAD_TIME);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Charset", "UTF-8,*;q=0.5");
        conn.setRequestProperty("Accept-Language", "zh-CN");
        conn.setRequestProperty("User-Agent", "Android WYJ");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        Log.i("HttpUtil", "doPostDownloadFile: getResponseCode:" + conn.getResponseCode());
        File file = null;
        if (conn.getResponseCode() == 200) {
            file = inputStreamToFile(conn.getInputStream(), targetFilePath, conn.getContentLength(), downloadListener);
        }
        return file;
    }

    private static File inputStreamToFile(InputStream is, String targetFilePath, int fileSize, DownloadListener downloadListener) {
        // targetFilePath must have a parent directory, because getParent would return null and new
        // File(null) throws; a missing parent directory is created.
        File dest = new File(targetFilePath);
        File destP = new File(dest.getParent());
        if (!destP.exists()) {
            destP.mkdirs();
        }
        int downSize = 0;    //当前已下载完成的大小
        boolean ok = false;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        bis = new BufferedInputStream(is);

        try {
            bos = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] bytes = new byte[4096];

            // The listener first gets the expected size, then the running total after each read of
            // up to 4 KB; for example, a 10 000-byte body reports 4096, 8192 and 10000 when each
            // read fills the buffer.
            if (downloadListener != null) downloadListener.onDownLoadStart(fileSize);

            int size;
            while ((size = is.read(bytes)) != -1) {
                bos.write(bytes, 0, size);
                downSize += size;
                if (downloadListener != null)
                    downloadListener.onDownLoadProgress(downSize, fileSize);
            }
            // ok becomes true only when the copy reaches the end of the stream; an IOException is
            // printed and leaves ok false.
            ok = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Flushing and closing happen before the completion callback, so the file is fully
            // written when onDownLoadComplete runs; if closing fails, ok is cleared and no
            // completion is reported.
            try {
                if (bos != null) bos.flush();
                bis.close();
                if (bos != null) bos.close();
                if (ok && downloadListener != null) downloadListener.onDownLoadComplete();
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
        }

        // Returns null on any failure, and any bytes already written stay at the target path.
        return ok ? dest : null;
    }

}
