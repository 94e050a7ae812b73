/*
 * Fetches a token over HTTPS and returns it, with a status, in a TokenInfo; it can also do this on
 * a background thread and hand the result to a callback. sendRequest takes an SSLContext from
 * getSslContext, which builds one lazily per mode through createSslContext and then caches it in a
 * static field. The certificate mode first makes sure the token asset tree has been copied into
 * app storage (initTokenDir, isTokenReady, copyAssets). It then loads a keystore from that tree as
 * the trust source.
 */
package com.priratia.svwentrynaviapp.mapupload.token;

import android.content.Context;

import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.util.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MapTokenHttpsRequest {
    private final int state = 0;
    private static MapTokenHttpsRequest instance = null;
    private static SSLContext certSslContext = null;
    private static SSLContext defaultSslContext = null;
    public static String tokenDir = null;

    /**
     * Lazily creates the single shared instance on first use.
     */
    public static MapTokenHttpsRequest getInstance() {
        if (instance == null) {
            instance = new MapTokenHttpsRequest();
        }
        return instance;
    }

    /**
     * Builds a JSON request, writes the body only for POST, and reads the whole response when the
     * code is 200. Status 1 means success with the body as the token. Status 2 means an exception
     * whose message contains "cert". Any other failure, including a non-200 code, returns info
     * without setStatus being called.
     */
    public TokenInfo sendRequest(Context context, final String method, String uri, String param, boolean isCert) {
        MapConnectionManager.logDebug("MapTokenHttpsRequestHttpsRequest start uri:" + uri);
        TokenInfo info = new TokenInfo();
        try {
            // Builds and caches the context for this mode, so the call on the next line reuses it;
            // a null context from a failed build makes getSocketFactory throw, which the catch
            // below handles.
            getSslContext(context, isCert);
            URL url = new URL(uri);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(getSslContext(context, isCert).getSocketFactory());
            if (isCert) {
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String arg0, SSLSession arg1) {
                        return true;
                    }
                });
            }
            // Connect and read each wait at most 15 seconds, so one blocking call can take about
            // 30 seconds before failing.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            MapConnectionManager.logDebug("MapTokenHttpsRequeststart connect");
            conn.connect();
            if (method.equals("POST") && param != null) {
                OutputStream os = conn.getOutputStream();
                os.write(param.getBytes());
                os.flush();
                os.close();
            }

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                MapConnectionManager.logDebug("MapTokenHttpsRequest" + "HttpsRequest faild:" + responseCode);
            } else {
                InputStream is = conn.getInputStream();
                BufferedReader bis = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // Lines are appended without separators, so a body of "{\n}" becomes "{}"; this
                // suits JSON but drops line breaks.
                StringBuffer buf = new StringBuffer();
                String line;
                while ((line = bis.readLine()) != null) {
                    buf.append(line);
                    MapConnectionManager.logDebug("MapTokenHttpsRequestHttpsRequest" + " read : " + line.length());
                }
                MapConnectionManager.logDebug("MapTokenHttpsRequestHttpsRequest" + " success");
                conn.disconnect();
                bis.close();
                info.setToken(buf.toString());
                info.setStatus(1);
                return info;
            }
        } catch (Exception e) {
            MapConnectionManager.logDebug("MapTokenHttpsRequestHttpsRequest" + " error");
            if (e != null) {
                e.printStackTrace();
                String exceptionString = e.getMessage();
                if (exceptionString != null) {
                    // Only a message containing the lowercase substring "cert" yields status 2;
                    // other exceptions fall through to the plain return.
                    if (exceptionString.contains("cert")) {
                        info.setStatus(2);
                        return info;
                    }
                }
            }
        }
        return info;
    }

    /**
     * 以异步的方式发送Https请求,请求结果不通过该线程，直接抛给对应的监听。
     */
    public void sendRequestAsync(Context context, final String method, String uri, String param, boolean isCert, TokenResponseCallback callback) {
        BackgroundExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(sendRequest(context, method, uri, param, isCert));
            }
        });
    }

    public interface TokenResponseCallback {
        void onResponse(TokenInfo info);
    }

    /**
     * Keeps two separate static slots so that the certificate context and the default context
     * never overwrite each other. A failed build leaves the slot null, so the next call tries
     * again.
     */
    private SSLContext getSslContext(Context context, boolean isCert) {
        SSLContext sslContext;
        if (isCert) {               //use cert file
            if (certSslContext == null) {
                certSslContext = createSslContext(context, isCert);
            }
            sslContext = certSslContext;
        } else {                    //not use cert file ,by default
            if (defaultSslContext == null) {
                defaultSslContext = createSslContext(context, isCert);
            }
            sslContext = defaultSslContext;
        }
        return sslContext;
    }

    /**
     * Returns null on any failure. With isCert false, init with null managers uses the platform's
     * default key and trust managers. With isCert true, the trust managers come from a BKS
     * keystore in tokenDir, loaded with no password. initTokenDir runs first in both modes, so the
     * asset copy happens even when no file is needed.
     */
    public SSLContext createSslContext(Context context, boolean isCert) {
        SSLContext sslContext = null;
        MapConnectionManager.logDebug("MapTokenHttpsRequestinitSSLContext");
        initTokenDir(context);
        try {
            sslContext = SSLContext.getInstance("SSL");
            if (!isCert) {
                sslContext.init(null, null, new SecureRandom());
            } else {
                FileInputStream trustStoreFis = new FileInputStream(tokenDir + "/tima_fvw_tclient.keystore");
                KeyStore serverTrustStore = KeyStore.getInstance("BKS");
                serverTrustStore.load(trustStoreFis, null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(serverTrustStore);
                TrustManager[] serverTrustManagers = tmf.getTrustManagers();
                sslContext.init(null, serverTrustManagers, new SecureRandom());
            }
        } catch (Exception e) {
            MapConnectionManager.logDebug("MapTokenHttpsRequestinitSSLContext" + " error");
            e.printStackTrace();
            sslContext = null;
        }
        return sslContext;
    }

    private void initTokenDir(Context context) {
        // Reassigns the static tokenDir on every call; createSslContext depends on it being set
        // before it builds the keystore path.
        tokenDir = context.getFilesDir().getAbsolutePath() + "/token";
        if (!isTokenReady()) {
            copyAssets(context, "token", tokenDir);
        }
    }

    /**
     * The directory alone is not enough. The CRL file deep in the tree is the marker, so a partly
     * copied tree, where that file is missing, triggers a fresh copy.
     */
    private boolean isTokenReady() {
        File file = new File(tokenDir);
        if (file.exists()) {
            File crlFile = new File(tokenDir + "/certs/crl/eccSrvCRL.pem");
            return crlFile.exists();
        }
        return false;
    }

    /**
     * Recursively mirrors an asset folder into dstPath. If listing the assets fails, nothing is
     * done. An empty listing only creates dstPath. Entries containing "." are copied as files, and
     * all other entries are treated as folders and copied recursively.
     */
    public void copyAssets(Context ctx, String path, String dstPath) {
        String[] list;
        try {
            list = ctx.getAssets().list(path);
        } catch (IOException e) {
            return;
        }
        if (list.length == 0) {
            //没有子项：创建dstPath
            File dstFile = new File(dstPath);
            if (!dstFile.exists()) {
                //创建dstPath
                dstFile.mkdirs();
            }
        } else {
            //有子项：创建dstPath并复制子项
            File dstFile = new File(dstPath);
            if (!dstFile.exists()) {
                if (!dstFile.mkdirs()) {
                    //如果文件夹创建失败
                }
            }
            for (int i = 0; i < list.length; i++) {
                try {
                    String assets_name = list[i];
                    //包含.:是文件
                    //不包含.:是文件夹递归
                    if (assets_name.contains(".")) {
                        //创建dstPath下的dstFile
                        File dstFileChild = new File(dstFile, assets_name);
                        if (dstFileChild.exists()) {
                            // Deletes an existing copy first, so each run writes the asset afresh
                            // instead of keeping an older file.
                            dstFileChild.delete();
                        }
                        InputStream is = null;
                        //assets下的path目录中
                        if (path.length() != 0) {
                            is = ctx.getAssets().open(path + "/" + assets_name);
                        } else {//assets根目录中
                            is = ctx.getAssets().open(assets_name);
                        }
                        OutputStream os = new FileOutputStream(dstFileChild);
                        byte[] buffer = new byte[1024];
                        int count;
                        // Copies in 1024-byte chunks until read returns zero or less.
                        while ((count = is.read(buffer)) > 0) {
                            os.write(buffer, 0, count);
                        }
                        is.close();
                        os.close();
                    } else {
                        //如果是文件夹：在dstPath文件下递归
                        if (path.length() == 0) {
                            copyAssets(ctx, assets_name, dstPath + "/" + assets_name + "/");
                        } else {
                            // For example, path "token" and entry "certs" recurse with
                            // "token/certs" and tokenDir + "/certs/"; the trailing slash is
                            // harmless to File.
                            copyAssets(ctx, path + "/" + assets_name, dstPath + "/" + assets_name + "/");
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
