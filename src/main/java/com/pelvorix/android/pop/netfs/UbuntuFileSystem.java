/*
 * Exposes a remote file-storage account as a network file system by sending OAuth-signed HTTPS
 * requests to a metadata host, a content host and a login host. authenticate trades a login name
 * and password for consumer and token pairs, which user_infos holds in memory and the config file
 * under private_storePath keeps between runs. Each file operation maps a slash path to a server
 * path with the "/~" root prefix, sends it through request(), and turns the JSON it gets back into
 * UbuntuFileCacheEntry and then NetFileInfo values. Top-level directories are volumes; the volumes
 * list is filled from root listings and createFile, and it decides how deleteFile and renameFile
 * build their paths. setConfigDir must run before any credential load or save, and methods that
 * don't load user_infos themselves only find credentials after some earlier call has loaded them.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.pelvorix.android.pop.netfs.utils.HttpUtils;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.signature.PlainTextMessageSigner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UbuntuFileSystem implements INetFileSystem {
    /**
     * Log tag used by every Log call in this class.
     */
    private final String TAG = UbuntuFileSystem.class.getSimpleName();
    /**
     * While false, every block guarded by if(DEBUG) is skipped, so the verbose request tracing
     * never runs.
     */
    private static final boolean DEBUG = false;

    /**
     * Name of the top-level volume that deleteFile refuses to remove; it is compared with the last
     * path segment only.
     */
    private static final String DEFAULT_VOLUME = "Ubuntu One";
    /**
     * Server paths of nodes start with this prefix; removeRootPrefix strips it from server
     * responses, and getPath, getContentPath and addRootPrefix put it back, so "/~/Docs" on the
     * server is "/Docs" to callers.
     */
    private static final String ROOT_PREFIX = "/~";

    /**
     * Only authenticate contacts LOGIN_HOST; RESOURCE_HOST serves metadata, listing, create,
     * delete and rename, and CONTENT_HOST serves file bytes.
     */
    private static final String LOGIN_HOST = "login.ubuntu.com";
    private static final String RESOURCE_HOST = "one.ubuntu.com";
    private static final String CONTENT_HOST = "files.one.ubuntu.com";

    private static final String TOKEN_PATH = "/api/1.0/authentications";
    private static final String API_PATH = "/api/file_storage/v1";
    private static final String VOLUME_PATH = "/volumes";
    private static final String CONTENT_PATH = "/content";
    /**
     * validateToken appends the login name directly after this path.
     */
    private static final String VALIDATE_TOKEN_PATH = "/oauth/sso-finished-so-get-tokens/";

    /**
     * The config file holds one line per account with six fields joined by CONFIG_SPLIT;
     * loadUbuntuUserInfos and saveUbuntuUserInfos must agree on this layout.
     */
    private static final String CONFIG_FILE = "Ubuntu.cfg";
    private static final String CONFIG_SPLIT = "#####";

    /**
     * Stored in lastErrorString when this class refuses an operation itself: a plain file at
     * volume level, deleting the default volume, renaming a volume or across volumes, and any
     * copy.
     */
    public static final String ERROR_ACCESS_FORBIDDEN = "0"; 

    private static final String HTTPS = "https";

    private final int STAT_NET_TYPE_UBUNTU = 12;

    /**
     * Intermediate form of one server node: path has no root prefix, isDir is 1 for a directory
     * and 0 otherwise, mtime is in seconds since the epoch, and size is in bytes and never
     * negative.
     */
    public static class UbuntuFileCacheEntry{
        public String path = null;
        public int isDir = 0;
        public int mtime = 0;
        public int size = 0;
    }

    /**
     * Top-level volume paths seen so far in this session, such as "/Docs", kept without a trailing
     * slash and without duplicates; close empties it.
     */
    private ArrayList<String> volumes = new ArrayList<String>();

    /**
     * Per-account credentials: client_id is the login name, and the other four values sign every
     * request through the OAuth consumer.
     */
    private class UbuntuUserInfo {
        public String client_id;

        public String consumerKey;
        public String consumerSecret;

        public String token;
        public String tokenSecret;
    }

    /**
     * Keyed by the account key that callers pass as user; authenticate uses the login name as the
     * key, and loadUbuntuUserInfos uses the first field of each config line.
     */
    private HashMap<String, UbuntuUserInfo> user_infos = new HashMap<String, UbuntuUserInfo>();

    /**
     * Directory holding CONFIG_FILE; setConfigDir sets it, and both load and save build the file
     * path from it.
     */
    private String private_storePath = null;

    /**
     * Apache SSLSocketFactory whose sockets come from a TLS SSLContext built on the platform's
     * default trust managers; the truststore argument only satisfies the superclass constructor.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Created as the instance is built, so a missing TLS provider throws
         * NoSuchAlgorithmException, which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException,
        KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Use the platform's default trusted certificates
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            // No key managers, so no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps an already connected socket in TLS, then runs the factory's hostname verifier,
            // which throws on a mismatch, so a socket is returned only after its host name has
            // passed the check.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Builds a fresh client on every call, so each request uses its own connection manager with
     * HTTP/1.1, UTF-8 content and 30-second connect and read timeouts. If any setup step throws,
     * it falls back to a DefaultHttpClient with library defaults, which has neither this TLS
     * factory nor these timeouts.
     */
    public HttpClient getNewHttpClient() {
        HttpClient httpClient;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty key store must be loaded with nulls before the factory constructor can use
            // it.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            // This verifier is the one createSocket applies to every layered connection.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            int timeoutConnection = 30000; // Milliseconds.
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            int timeoutSocket = 30000; // Milliseconds.
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            httpClient = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

    /**
     * Strips one trailing slash unless the path is exactly "/": "/a/b/" gives "/a/b" and "/a//"
     * gives "/a/".
     */
    private String removeLastChar(String s) {
        if (s.endsWith("/") && !s.equals("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Parses server timestamps with no zone field, so they are read in the device's default time
     * zone; parse(String) stops once the pattern is matched, so any fraction or zone text after
     * the seconds is ignored.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private String account_user = null;
    /**
     * Only ever set to ERROR_ACCESS_FORBIDDEN and never reset by a later successful call, and it
     * is shared by all accounts, so it is only meaningful right after a false or null return.
     */
    private String lastErrorString = null;

    public UbuntuFileSystem() {

    }

    /**
     * The user argument is ignored; context is the directory that will hold the config file.
     */
    public void setConfigDir(String user, String context) {
        private_storePath = context;
    }
    
    /**
     * key is the login name and target the password, and both go straight to authenticate.
     */
    public boolean addServer(String key, String target) throws NetFsException {
        return authenticate(key, target);
    }

    /**
     * Loading first when the map is empty matters because saveUbuntuUserInfos rewrites the whole
     * file from the map, so without it every other stored account would be dropped from the file.
     * The server argument is ignored.
     */
    public void delServer(String account, String server) {
        if(user_infos.size() == 0){
            loadUbuntuUserInfos();
        }
        user_infos.remove(account);
        saveUbuntuUserInfos();
    }

    /**
     * Turns an entry into a NetFileInfo: each item is marked readable and writable, hidden when
     * its name starts with a dot, and given folder_type 0. mtime is in seconds, so a value of
     * 1,000 becomes 1,000,000 milliseconds.
     */
    public NetFileInfo convertToFileInfo(UbuntuFileCacheEntry entry) {
        if(entry == null) {
            return null;
        }
        NetFileInfo fi = new NetFileInfo();

        fi.path = entry.path;

        fi.name = getPathName(entry.path);

        fi.lastModifiedTime = entry.mtime;
        fi.lastModifiedTime *= 1000;

        fi.readable = true;
        fi.writable = true;
        fi.hidden = fi.name.startsWith(".");

        fi.isDirectory = (entry.isDir == 1);
        fi.size = entry.size;

        fi.folder_type = 0;

        return fi;
    }

    /**
     * Returns the last path segment after removing a trailing slash: "/Docs/a.txt/" gives "a.txt".
     * "/" and any path without a slash give null.
     */
    private String getPathName(String path) {
        String pathname = null;
        if (!path.equals("/")) {
            path = removeLastChar(path);
            int p = path.lastIndexOf('/');
            if(p >= 0){
                pathname = path.substring(p + 1);
            }
        }
        return pathname;
    }

    /**
     * Volume entries read node_path and when_created and are recorded in the volume list as a side
     * effect. Other entries read resource_path, kind, size and when_changed. Example:
     * resource_path "/~/Docs/a.txt", kind "file", size 12 gives path "/Docs/a.txt", isDir 0, size
     * 12. Any cast failure or missing path or kind throws inside the first try and returns null,
     * so callers skip that entry.
     */
    private UbuntuFileCacheEntry getFileCacheEntry(Object entry, boolean isVolume) {
        UbuntuFileCacheEntry info = null;
        String date_str = null;
        Map<String, Object> entryMap = (Map<String, Object>) entry;
        try {
            info = new UbuntuFileCacheEntry();
            if(isVolume){
                info.path = removeRootPrefix((String) entryMap.get("node_path"));
                info.size = 0;
                info.isDir = 1;
                date_str = (String) entryMap.get("when_created"); 
                addVolumeItem(info.path);
            } else {
                info.path = removeRootPrefix((String) entryMap.get("resource_path"));
                String kind = (String) entryMap.get("kind");
                if(kind.equals("directory")){
                    info.isDir = 1;
                }
                if(info.isDir != 0){
                    info.size = 0;
                } else {
                    // Negative sizes from the server are clamped to zero below.
                    info.size = HttpUtils.getInt(entry, "size");
                    if(info.size < 0){
                        info.size = 0;
                    }
                }
                date_str = (String) entryMap.get("when_changed"); 
            }
        } catch (Exception e1) {
            return null;
        }

        try {
            // A missing or unparseable date leaves mtime at 0 but still returns the entry.
            Date d = formatter.parse(date_str);
            // Milliseconds are divided down to whole seconds and stored as an int.
            info.mtime = (int) (d.getTime() / 1000L);
        } catch (Exception e) {
        }
        return info;
    }

    public HashMap<String, UbuntuFileCacheEntry> listFilesInternal(String user, String cacheCode, String path) throws NetFsException {
        return listFilesInternal(user, cacheCode, path, null);
    }

    /**
     * "/Docs/a" maps to "/api/file_storage/v1/~/Docs/a". null, "", "/" and "/~/" map to the volume
     * listing "/api/file_storage/v1/volumes".
     */
    public String getPath(String path){
        if(path != null && !path.equals("") 
                && !path.equals("/") && !path.equals("/~/")){
            return String.format("%s%s%s", API_PATH, ROOT_PREFIX, path);
        }
        return API_PATH + VOLUME_PATH;
    }

    /**
     * "/Docs/a" maps to "/content/~/Docs/a" on the content host. Unlike getPath, there is no
     * special case for the root.
     */
    public String getContentPath(String path){
        return String.format("%s%s%s", CONTENT_PATH, ROOT_PREFIX, path);
    }

    /**
     * Only GET, PUT, DELETE and HEAD are accepted; any other method throws
     * IllegalArgumentException, which request() catches and turns into a null response.
     */
    private static final HttpUriRequest buildUriRequest(String method, String uri)
    throws UnsupportedEncodingException {
        HttpUriRequest req = null;

        if ("GET".equals(method))
            req = new HttpGet(uri);
        else if ("PUT".equals(method))
            req = new HttpPut(uri);
        else if ("DELETE".equals(method))
            req = new HttpDelete(uri);
        else if ("HEAD".equals(method))
            req = new HttpHead(uri);
        else throw new IllegalArgumentException("Wrong method provided: " + method);

        return req;
    }

    private HttpResponse request(String user, String method, String schema, String host, String path, List<NameValuePair> qparams, List<Header> headers){
        return request(user, method, schema, host, path, qparams, headers, null);
    }

    /**
     * Returns null when the account key is unknown or when building, signing or sending the
     * request throws, so callers treat null as a failed request. A body is attached only for PUT.
     */
    private HttpResponse request(String user, String method, String schema, String host, String path, List<NameValuePair> qparams, List<Header> headers, String data){
        HttpResponse response = null;
        OAuthConsumer cons = null;

        UbuntuUserInfo userinfo = user_infos.get(user);
        if(userinfo == null){
            return null;
        }

        try{
            cons = new CommonsHttpOAuthConsumer(userinfo.consumerKey, userinfo.consumerSecret);
            cons.setMessageSigner(new PlainTextMessageSigner());
            cons.setTokenWithSecret(userinfo.token, userinfo.tokenSecret);

            String query = null;
            if(qparams != null){
                query = URLEncodedUtils.format(qparams, "UTF-8");
            }
            // The multi-argument URI constructor quotes characters that are illegal in a path, so
            // "/My Docs" is sent as "/My%20Docs".
            URI uri = new URI(schema, host, path, query, null);
            if(DEBUG)Log.v(TAG, uri.toString());

            HttpUriRequest req = buildUriRequest(method, uri.toString());
            if(headers != null){
                for(Header header: headers){
                    req.addHeader(header);
                }
            }

            // The cast holds because buildUriRequest returns an HttpPut for "PUT".
            if(data != null && "PUT".equals(method)){
                ((HttpPut)req).setEntity(new StringEntity(data, "UTF-8"));
            }

            if(DEBUG){
                Log.v(TAG, "do request");
                Log.v(TAG, req.getMethod() + " " + req.getURI());
            }
            // Signing must come after the headers and body are set, because it adds the
            // Authorization header to the finished request.
            cons.sign(req);
            HttpClient client = getNewHttpClient();
            response = client.execute(req);
            if(DEBUG){
                Log.v(TAG, "request response:" + response.getStatusLine().getStatusCode());
            }
        }catch(Exception e){
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * The root path lists volumes, which come back as a JSON array. Any other path fetches that
     * node with include_children and reads its "children" array. Results are keyed by path without
     * the root prefix, so a duplicate path keeps the last entry. A null response, a status other
     * than 200, missing children or any parse exception gives null.
     */
    public HashMap<String, UbuntuFileCacheEntry> listFilesInternal(String user, String cacheCode, String path, String hash) throws NetFsException {
        if(DEBUG)Log.v(TAG, "listFilesInternal");

        boolean isRoot = path.equals("/");
        try{
            HttpResponse response = null;

            HashMap<String, UbuntuFileCacheEntry> listFiles = new HashMap<String, UbuntuFileCacheEntry>();

            String apath = getPath(path);
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            qparams.add(new BasicNameValuePair("include_children", "true"));

            List<Header> headers = new ArrayList<Header>();
            headers.add(new BasicHeader("accept", "application/json"));

            response = request(user, "GET", HTTPS, RESOURCE_HOST, apath, qparams, headers);

            if(response == null){
                Log.e(TAG, "reqeust error");
                return null;
            }
            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "listFilesInternal failed");
                return null;
            }

            if(isRoot){
                JSONParser parser=new JSONParser();
                String resp = readResponse(response);
                // If the root response is not a JSON array, the cast throws and the catch below
                // returns null.
                JSONArray array = (JSONArray) parser.parse(resp);
                if(array != null){
                    for (Object item : array) {
                        UbuntuFileCacheEntry f = getFileCacheEntry(item, true);

                        if (f != null) {
                            listFiles.put(f.path, f);
                        }
                    }
                }
            } else {
                Map<String, Object> result = parseAsJSON(response);
                Object data = result.get("children");
                if(data == null){
                    Log.e(TAG, "list no data");
                    return null;
                }
                // A children value that is not an array is ignored, which yields an empty map
                // rather than null.
                if(data instanceof JSONArray){
                    JSONArray array = (JSONArray)data;
                    for (Object item : array) {
                        UbuntuFileCacheEntry f = getFileCacheEntry(item, false);

                        if (f != null) {
                            listFiles.put(f.path, f);
                        }
                    }
                }
            }

            return listFiles;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, NetFileInfo> listFiles(String user_name, String serverID, String path, boolean force_refresh, INetRefreshCallback cb, HashMap<String, Object> options) throws NetFsException {
        return listFiles(user_name, serverID, path, force_refresh, cb, options, null);
    }

    /**
     * Returns null for a null path or any failed listing. On success it maps caller paths such as
     * "/Docs/a.txt" to their NetFileInfo.
     */
    public Map<String, NetFileInfo> listFiles(String user_name, String serverID, String path, boolean force_refresh, INetRefreshCallback cb, HashMap<String, Object> options, String hash) throws NetFsException {
        if(DEBUG)Log.v(TAG, "listFiles:" + path);
        if (path == null)
            return null;
        if(user_infos.size() == 0){
            loadUbuntuUserInfos();
        }
        try {

            Map<String, UbuntuFileCacheEntry> new_entries = listFilesInternal(user_name, serverID, path);
            if(new_entries == null){
                return null;
            }
            Map<String, NetFileInfo> list = new HashMap<String, NetFileInfo>();
            Iterator<String> itor = new_entries.keySet().iterator();
            while (itor.hasNext()) {
                String key = itor.next();
                UbuntuFileCacheEntry entry = new_entries.get(key);

                NetFileInfo info = convertToFileInfo(entry);
                if (info != null)
                    list.put(key, info);
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isPagingSupported() {
        return false;
    }

    @Override
    public boolean exists(String user_name, String serverID, String path) throws NetFsException {
        if(!path.equals("/")){
            NetFileInfo info = getFileInfo(user_name, serverID, path);
            if(info == null){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean createFile(String user_name, String serverID, String path, boolean is_dir) throws NetFsException {
        if(DEBUG)Log.v(TAG, "createFile:" + path + " is dir:" + is_dir);
        boolean is_volume = false;
        path = removeLastChar(path);

        if(path.startsWith("/") && path.indexOf("/", 1) < 0){
            is_volume = true;
            if(!is_dir){
                lastErrorString = ERROR_ACCESS_FORBIDDEN;
                return false;
            }
        }

        try {
            String apath = getPath(path);
            JSONObject jData = new JSONObject();
            if(is_volume){
                // For "/Docs" this gives "/api/file_storage/v1/volumes/~/Docs".
                apath = getPath("/") + addRootPrefix(path);
            } else {
                if(is_dir){
                    jData.put("kind", "directory");
                } else {
                    jData.put("kind", "file");
                }
            }

            List<Header> headers = new ArrayList<Header>();
            headers.add(new BasicHeader("accept", "application/json"));

            HttpResponse response = request(user_name, "PUT", HTTPS, RESOURCE_HOST, apath, null, headers, jData.toString());

            if(response == null){
                Log.e(TAG, "reqeust error");
                return false;
            }
            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "createFile failed");
                return false;
            }
            
            if(is_volume){
                addVolumeItem(path);
            }
            // A new plain file then gets one space character written through the upload stream, so
            // it starts with one byte of content.
            if(!is_dir){
                byte[] buff = new byte[1];
                buff[0] = ' ';
                // file_size 1 matches the single byte, since the upload declares its length before
                // any data is written.
                OutputStream os = getFileOutputStream(user_name, serverID, path, 1);
                os.write(buff);
                os.close();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean deleteFile(String user_name, String serverID, String path) throws NetFsException {
        if(DEBUG)Log.v(TAG, "deleteFile:" + path);
        if(path.equals("/")){
            return false;
        }
        if(getPathName(path).equals(DEFAULT_VOLUME)){
            lastErrorString = ERROR_ACCESS_FORBIDDEN;
            return false;
        }

        path = removeLastChar(path);

        String apath = getPath(path);
        // Only volumes already seen this session go through the volume endpoint; every other path
        // is deleted through its node path.
        boolean is_volume = isVolume(path);
        if(is_volume){
            apath = getPath("/") + addRootPrefix(path);
        }

        try {
            List<Header> headers = new ArrayList<Header>();
            headers.add(new BasicHeader("accept", "application/json"));

            HttpResponse response = request(user_name, "DELETE", HTTPS, RESOURCE_HOST, apath, null, headers);

            if(response == null){
                Log.e(TAG, "reqeust error");
                return false;
            }
            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "deleteFile failed");
                return false;
            }

            if(is_volume){
                deleteVolumeItem(path);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean renameFile(String user_name, String serverID, String src, String dest) throws NetFsException {
        if(DEBUG)Log.v(TAG, "renameFile:" + src + " to " + dest);

        try {
            src = removeLastChar(src);
            dest = removeLastChar(dest);

            // Renaming a known volume itself, or moving between volumes, is refused locally.
            if(isVolume(src) || !getVolume(src).equals(getVolume(dest))){
                lastErrorString = ERROR_ACCESS_FORBIDDEN;
                return false;
            }

            String internal_src = getPath(src);

            JSONObject jData = new JSONObject();
            String internal_dest = removeVolumePrefix(dest);
            jData.put("path", internal_dest);

            List<Header> headers = new ArrayList<Header>();
            headers.add(new BasicHeader("accept", "application/json"));

            HttpResponse response = request(user_name, "PUT", HTTPS, RESOURCE_HOST, internal_src, null, headers, jData.toString());

            if(response == null){
                Log.e(TAG, "reqeust error");
                return false;
            }

            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "renameFile failed");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copy is not supported: it always returns false and sets ERROR_ACCESS_FORBIDDEN.
     */
    public boolean copyFile(String user_name, String serverID, String src, String dest) throws NetFsException {
        lastErrorString = ERROR_ACCESS_FORBIDDEN;
        return false;
    }

    @Override
    public boolean moveFile(String user_name, String serverID, String src, String dest) throws NetFsException {
        if(DEBUG)Log.v(TAG, "moveFile:" + src + " to " + dest);
        // Delegates to renameFile, so moves have the same limit of staying within one volume.
        return renameFile(user_name, serverID, src, dest);
    }

    @Override
    public NetFileInfo getFileInfo(String user_name, String serverID, String path) throws NetFsException {
        if(DEBUG)Log.v(TAG, "getFileInfo:" + path);
        NetFileInfo info = new NetFileInfo();
        info.path = path;
        info.name = getPathName(path);

        if(path.equals("/")){
            return info;
        }

        try {
            path = removeLastChar(path);

            String apath = getPath(path);

            List<Header> headers = new ArrayList<Header>();
            headers.add(new BasicHeader("accept", "application/json"));

            HttpResponse response = request(user_name, "GET", HTTPS, RESOURCE_HOST, apath, null, headers);

            if(response == null){
                Log.e(TAG, "reqeust error");
                return null;
            }
            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "getFileInfo failed, response code:" + response.getStatusLine().getStatusCode());
                return null;
            }
            Map<String, Object> result = parseAsJSON(response);

            UbuntuFileCacheEntry f = getFileCacheEntry(result, false);
            info = convertToFileInfo(f);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getFileLength(String user_name, String serverID, String path) throws NetFsException {
        NetFileInfo info = getFileInfo(user_name, serverID, path);
        if(info == null){
            return 0;
        }
        return info.size;
    }

    @Override
    public InputStream getFileInputStream(String username, String serverID, String path, long offset) throws NetFsException {
        if(DEBUG)Log.v(TAG, "getFileInputStream:" + path + " offset:" + offset);
        try {
            if(user_infos.size() == 0){
                loadUbuntuUserInfos();
            }

            String apath = getContentPath(path);

            List<Header> headers = new ArrayList<Header>();
            headers.add(new BasicHeader("accept", "application/json"));

            HttpResponse response = request(username, "GET", HTTPS, CONTENT_HOST, apath, null, headers);

            if(response == null){
                Log.e(TAG, "reqeust error");
                return null;
            }
            int code = response.getStatusLine().getStatusCode();
            if (code >= 300) {
                // Draining the error body lets its connection be released before returning.
                readResponse(response);
                Log.e(TAG, "getInputStream ret:" + code);
                return null;
            }

            HttpEntity entity = response.getEntity();
            InputStream in = null;
            if (entity != null) {
                in = entity.getContent();
                // skip may stop short of offset; it returns 0 only at the end of the content.
                long skipped = 0, n;
                while (skipped < offset && (n = in.skip(offset - skipped)) > 0) {
                    skipped += n;
                }
            }
            return in;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public OutputStream getFileOutputStream(String user, String cacheCode, String path, final long file_size) throws NetFsException {
        if(DEBUG)Log.v(TAG, "getFileOutputStream:" + path + " file_size:" + file_size);
        try {
            path = removeLastChar(path);

            // "/Docs" is refused because files can't sit directly at volume level; "/Docs/a.txt"
            // is accepted.
            if(path.startsWith("/") && path.indexOf("/", 1) < 0){
                lastErrorString = ERROR_ACCESS_FORBIDDEN;
                return null;
            }

            String apath = getContentPath(path);
            OAuthConsumer cons = null;

            UbuntuUserInfo userinfo = user_infos.get(user);
            if(userinfo == null){
                return null;
            }

            cons = new CommonsHttpOAuthConsumer(userinfo.consumerKey, userinfo.consumerSecret);
            cons.setMessageSigner(new PlainTextMessageSigner());
            cons.setTokenWithSecret(userinfo.token, userinfo.tokenSecret);

            URI uri = new URI(HTTPS, CONTENT_HOST, apath, null, null);

            final UploadOutputStream out = new UploadOutputStream();
            final PipedInputStream in = new PipedInputStream();
            try {
                // Connecting the two ends is what makes bytes written to out readable by the
                // request entity on the upload thread.
                in.connect(out);
            } catch (IOException e) {
                Log.e(TAG, "Can't create pipe stream");
                return null;
            }

            final HttpPut req = new HttpPut(uri.toString());
            req.addHeader("accept", "application/json");
            req.addHeader("Content-Type", "application/octet-stream");
            InputStreamEntity isEntity = new InputStreamEntity(in, file_size);

            req.setEntity(isEntity);
            // The request is signed before the thread starts, so the Authorization header is in
            // place when execute sends it.
            cons.sign(req);

            // Uploads whatever is written to the pipe in the background
            Thread t = new Thread() {
                public void run() {
                    HttpClient client;
                    try {
                        client = getNewHttpClient();
                        HttpResponse resp = client.execute(req);

                        // Any status of 300 or more marks the upload as failed; anything lower
                        // marks it as succeeded.
                        if(resp.getStatusLine().getStatusCode() >= 300){
                            out.setResult(false);
                        } else {
                            out.setResult(true);
                        }
                        readResponse(resp);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                            out.setResult(false);
                            // Closing the reading end makes a writer that is blocked on a full
                            // pipe get an IOException instead of waiting forever.
                            in.close();
                        } catch (Exception e1) {
                        }
                    }
                }
            };

            // The thread and pipe are handed to the stream before the thread starts.
            out.setTask(t, in);
            t.start();
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean mkDirs(String user_name, String serverID, String path) throws NetFsException {
        return createFile(user_name, serverID, path, true);
    }

    @Override
    public boolean isDir(String user_name, String serverID, String path) throws NetFsException {
        if(path.endsWith("/")){
            return true;
        }

        NetFileInfo info = getFileInfo(user_name, serverID, path);
        if(info == null){
            return false;
        }
        return info.isDirectory;
    }

    @Override
    public long getLeftSpaceSize(String user_name, String serverID, String path) throws NetFsException {
        return 0;
    }

    @Override
    public String getLastErrorString(String loginuser) {
        return lastErrorString;
    }

    /**
     * Joins the body's lines with no line breaks, so "a\nb" becomes "ab", decoded with the
     * platform default charset. consumeContent then releases the connection. A response without an
     * entity gives "".
     */
    public static String readResponse(HttpResponse response) throws IOException {
        String resp = "";
        HttpEntity ent = response.getEntity();
        if (ent != null) {
            BufferedReader r = new BufferedReader(new InputStreamReader(ent.getContent()), 2048);
            String line;
            while ((line = r.readLine()) != null) {
                resp += line;
            }
            response.getEntity().consumeContent();
        }
        return resp;
    }

    /**
     * The body is read before the status is checked, so the connection is freed on every branch.
     * Non-200 gives ERROR (the status line) and RESULT (the body); a body of exactly "OK" gives
     * only RESULT; any other body is parsed as JSON. A parse failure gives a synthetic ERROR with
     * status 999. JSON that is not an object makes the cast throw ClassCastException to the
     * caller.
     */
    public static Map parseAsJSON(HttpResponse resp) throws IOException {
        Map ret;
        String resps = readResponse(resp);

        if (resp.getStatusLine().getStatusCode() != 200) {
            HashMap hm = new HashMap();
            hm.put("ERROR", resp.getStatusLine());
            hm.put("RESULT", resps);
            ret = hm;
        } else if (resps.equals("OK")) {
            HashMap hm = new HashMap();
            hm.put("RESULT", resps);
            ret = hm;
        } else {
            try {
                JSONParser parser = new JSONParser();
                Object obj = parser.parse(resps);
                ret = (Map) obj;
            } catch (ParseException e) {
                HashMap hm = new HashMap();
                hm.put("ERROR", new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 999, "Bad JSON From Server: " + e.toString()) );
                hm.put("RESULT", resps);
                ret = hm;
            }
        }
        return ret;
    }

    /**
     * Sends a signed GET with the stored token for this account; a null response throws inside the
     * try and returns false.
     */
    public boolean validateToken(String user){
        try{
            HttpResponse response = request(user, "GET", HTTPS, RESOURCE_HOST, VALIDATE_TOKEN_PATH + user, null, null);

            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "validateToken failed");
                return false;
            }

            return true;
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean authenticate(String user, String passwd) throws NetFsException {
        // Alternating names and values for the query string built by buildGetUrl.
        Object[] params = {
            "ws.op", "authenticate", "token_name", "Ubuntu One @ filemanager.example"
        };

        try{
            String url = HTTPS + "://" + LOGIN_HOST + HttpUtils.buildGetUrl(TOKEN_PATH, params);
            if(DEBUG)Log.v(TAG, "authenticate url:" + url);

            HttpGet req = new HttpGet(url);
            req.addHeader("Accept", "application/json");

            // Basic credentials are "user:passwd" base64-encoded from the platform default charset
            // bytes.
            String auth_data = HttpUtils.base64Encode((user + ":" + passwd).getBytes());
            req.addHeader("Authorization", "Basic " + auth_data);
            HttpClient client = getNewHttpClient();
            HttpResponse response = client.execute(req);

            if(response.getStatusLine().getStatusCode() != 200){
                Log.e(TAG, "authenticate failed");
                client.getConnectionManager().shutdown();
                return false;
            }
            Map<String, Object> resultMap = parseAsJSON(response);
            String consumer_secret = (String)resultMap.get("consumer_secret");
            String consumer_key = (String)resultMap.get("consumer_key");
            String token = (String)resultMap.get("token");
            String token_secret = (String)resultMap.get("token_secret");
            if(consumer_secret == null || consumer_key == null || token == null || token_secret == null){
                Log.e(TAG, "invalid consumer key/secret or token");
                return false;
            }

            UbuntuUserInfo info = new UbuntuUserInfo();
            info.client_id = user;
            info.consumerKey = consumer_key;
            info.consumerSecret = consumer_secret;
            info.token = token;
            info.tokenSecret = token_secret;
            if(user_infos.size() == 0){
                loadUbuntuUserInfos();
            }
            user_infos.put(user, info);
            validateToken(user);
            saveUbuntuUserInfos();

            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int register(String s, String s1, Object[] objects) throws NetFsException {
        return 100;
    }

    @Override
    public void close() {
        volumes.clear();
    }

    public InputStream getThumbnail(String user_key, String client_id, String path) throws NetFsException {
        return null;
    }

    @Override
    public void setPrivateContent(String s, String s1, Object o) {

    }

    @Override
    public String getOAuthLoginUrl() {
        return null;
    }

    /**
     * Maps an account key back to its stored login name, or null if the key is unknown.
     */
    public String getUserLoginName(String usertoken) {
        if(user_infos.size() == 0){
            loadUbuntuUserInfos();
        }
        UbuntuUserInfo info = user_infos.get(usertoken);
        return info == null ? null : info.client_id;
    }

    @Override
    public boolean getRegisterPrepareInfo(Object[] objects) {
        return false;
    }

    /**
     * A missing file counts as success with nothing loaded. Entries are only added, never cleared,
     * and a later line with the same key replaces an earlier one. split drops trailing empty
     * strings, so a line whose last field is empty gives fewer than six parts and is skipped along
     * with any other malformed line.
     */
    private boolean loadUbuntuUserInfos(){
        try{
            File file = new File(private_storePath + "/" + CONFIG_FILE);
            if(!file.exists()){
                return true;
            }

            FileInputStream fstream = new FileInputStream(file);
            // Get the object of DataInputStream 
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   {
                // The separator has no regex metacharacters, so split treats it literally.
                String[] sstr = strLine.split(CONFIG_SPLIT);
                if(sstr.length == 6){
                    String user = sstr[0];
                    UbuntuUserInfo info = new UbuntuUserInfo();
                    info.client_id = sstr[1];
                    info.consumerKey = sstr[2];
                    info.consumerSecret = sstr[3];
                    info.token = sstr[4];
                    info.tokenSecret = sstr[5];
                    user_infos.put(user, info);
                }
            }
            in.close();
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes and rewrites the whole file from the in-memory map, so the map must already hold
     * every account, which is why callers load first. Lines end in CRLF, which readLine accepts
     * when loading. Callers ignore the false returned on a write failure.
     */
    private boolean saveUbuntuUserInfos(){
        File file = new File(private_storePath + "/" + CONFIG_FILE);
        file.delete();
        try{
            FileWriter fstream = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(fstream);

            for (Map.Entry<String, UbuntuUserInfo> entry : user_infos.entrySet()) {
                String user = entry.getKey();
                UbuntuUserInfo info = entry.getValue();
                out.write(user + CONFIG_SPLIT + info.client_id + CONFIG_SPLIT + info.consumerKey + CONFIG_SPLIT + info.consumerSecret + CONFIG_SPLIT + info.token + CONFIG_SPLIT + info.tokenSecret + "\r\n");
            }
            out.flush();   
            out.close();
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Exact string match: "/Docs" matches but "/Docs/" does not, so callers strip the trailing
     * slash first.
     */
    private boolean isVolume(String path) {
        int i = 0;
        for(i = 0; i < volumes.size(); i++){
            if(path.equals(volumes.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Checking first keeps the list free of duplicates when a volume is both listed and created.
     */
    private void addVolumeItem(String path) {
        if(!isVolume(path)){
            volumes.add(path);
        }
    }
    
    /**
     * Removes the first equal element; since there are no duplicates, that removes the volume
     * entirely.
     */
    private void deleteVolumeItem(String path) {
        volumes.remove(path);
    }
    
    /**
     * "/~/Docs" gives "/Docs"; a path without the prefix is returned unchanged.
     */
    private String removeRootPrefix(String path) {
        if(path.startsWith(ROOT_PREFIX)){
            path = path.substring(ROOT_PREFIX.length());
        }
        return path;
    }
    
    /**
     * "/Docs" gives "/~/Docs", which is the form the volumes endpoint expects after its path.
     */
    private String addRootPrefix(String path) {
        return ROOT_PREFIX + path;
    }
                                       
    
    /**
     * Drops the first segment: "/Docs/sub/b.txt" gives "/sub/b.txt", while "/Docs", with no second
     * slash, gives null.
     */
    private String removeVolumePrefix(String path) {
        int pos = path.indexOf("/", 1);
        String apath = null;
        if(pos > 0){
            apath = path.substring(pos);
        }
        return apath;
    }
                                       
    /**
     * Keeps only the first segment: "/Docs/a/b" gives "/Docs"; "/Docs" and "/" are returned
     * unchanged.
     */
    private String getVolume(String path) {
        int pos = path.indexOf("/", 1);
        String apath = path;
        if(pos > 0){
            apath = path.substring(0, pos);
        }

        return apath;
    }
}
