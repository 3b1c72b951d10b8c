/*
 * Runs one HTTP request per task instance off the calling thread and reports the outcome as JSON
 * to native callbacks named in the request JSON. A request is a normal call whose response body is
 * read as text, a download that streams a 200 response into a file, or an upload that sends a file
 * as the body. doInBackground parses the request, sends it and posts any error message itself.
 * onProgressUpdate sends throttled progress for downloads, and onPostExecute sends the final
 * result unless an error was already posted. Every instance joins a shared static list when
 * constructed and leaves it when its background work ends, so removeAllRequest can cancel whatever
 * is still running.
 */
package jp.co.jalmelin.nigaoe;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameter type is the request JSON, progress is the byte count written so far, and the
 * result is the raw response, which onPostExecute treats as failed when null.
 */
public class HTTPRequester extends AsyncTask<JSONObject, Long, HttpResponse> {

    static final String TAG = "Nigaoe.HTTPRequester";
    //JSON接種データ
    final static String CATEGORY_TAG = "category";
    final static String RESPONSE_TAG = "response";
    final static String PROGRESS_TAG = "progress";
    final static String STATUS_TAG = "status";
    final static String FILEPATH_TAG = "filePath";
    //処理状態（ステータス）
    final static int REQUEST_TYPE_NORMAL = 1;
    /**
     * Besides selecting the request kind, these values double as status codes in callbacks: 1
     * means success, 2 means a socket timeout or a cancelled download, and REQUEST_TYPE_UPLOAD + 1
     * (4) means any other failure.
     */
    final static int REQUEST_TYPE_DOWNLOAD = 2;
    final static int REQUEST_TYPE_UPLOAD = 3;
    /**
     * Minimum rise in the 0..1 progress fraction before another progress message is sent.
     */
    final static float PROGRESS_OFFSET = 0.01f;

    /**
     * Tasks constructed but not yet finished in the background; the static synchronized methods
     * below are the only code that touches it.
     */
    private static ArrayList<HTTPRequester> runningRequest = new ArrayList<HTTPRequester>();
    private final Context context;
    private final Handler handler;
    private Long category = null;
    /**
     * Native function that receives the final result or error; which JSON key supplies it depends
     * on request_type.
     */
    private String CPPFunctionToBeCalled = null;
    private String CPPFunctionProgress = null;
    /**
     * Stays empty until a file is resolved, so onPostExecute reads an empty path as "no file" and
     * reports status 4.
     */
    private String FullPath = "";
    private int request_type = REQUEST_TYPE_NORMAL;
    /**
     * Total bytes used as the progress denominator: the upload file length, or the download's
     * Content-Length, which is -1 when unknown.
     */
    private Long dataSize = 0l;
    /**
     * Set once an error message has been posted so that onProgressUpdate and onPostExecute send
     * nothing more for this task.
     */
    private Boolean errorSended = false;
    /**
     * Filled only for non-download requests; for downloads the result message carries a null
     * response.
     */
    private String responseText = null;
    float prevProgress = 0;                 //前回取得したプログレス
    long prevTime = 0;                      //前回プログレスを送ってからの経過時間
    /**
     * Minimum milliseconds between progress messages.
     */
    long TIME_OFFSET = 200;                 //次回通信までの時間間隔

    /**
     * コンストラクタ
     * @param pContext
     * @param pHandler
     */
    public HTTPRequester(Context pContext, Handler pHandler) {
        super();
        this.context = pContext;
        this.handler = pHandler;
        // Without an explicit type, a task is a download and needs native_download_callback and
        // SaveFileName in its JSON.
        this.request_type = REQUEST_TYPE_DOWNLOAD;
        // Registration happens at construction, before execute; the finally block of
        // doInBackground removes the task again.
        addRequest(this);
    }

    public HTTPRequester(Context pContext, Handler pHandler, int request_type) {
        super();
        this.context = pContext;
        this.handler = pHandler;
        this.request_type = request_type;
        addRequest(this);
    }

    public static synchronized void addRequest(HTTPRequester request) {
        runningRequest.add(request);
    }
    public static synchronized void removeRequest(HTTPRequester request) {
        runningRequest.remove(request);
    }
    /**
     * 全ての送信中のリクエストを強制停止
     */
    public static synchronized void removeAllRequest() {
        // cancel(true) interrupts the worker thread; a download loop also checks isCancelled after
        // each chunk and stops itself.
        for(HTTPRequester request:runningRequest) {
            request.cancel(true);
        }
        runningRequest.clear();
    }

    /**
     * 非同期にGET・POST・PUT・DELETEのリクエストを行う。
     * JSONObject params = 送信引数（JSON形式）
     * String url = 指定したURLにリクエストを送る
     * String request_method = GET・POST・PUT・DELETE
     * long category = URLコール時に添付して送る（カテゴリー情報がある場合のみ）
     * JSONObject headers = ヘッダ情報を連想配列として渡して下さい
     * JSONObject params = 送信するデータを連想配列として渡して下さい
     */
    @Override
    protected HttpResponse doInBackground(final JSONObject... params) {
        // Without a JSON argument nothing is sent, and onPostExecute reports status 4 for the null
        // result.
        if (params.length == 0)
            return null;
        JSONObject parameters = new JSONObject();            //送るパラメータ
        HttpResponse response = null;                //取得後のデータ
        String strUrl = null;                     //取得先URL
        // An empty or absent request_method is treated as POST for both body types.
        String method = "POST";      //リクエストメソッド
        String fileName = null;                   //保存・送信するファイル名
        DefaultHttpClient httpClient = null;            //通信クライアント実体
        HttpUriRequest httpUriRequest = null;
        // リポジトリの作成
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        try {
            // Missing required keys (callback, SaveFileName, url) throw JSONException, which is
            // only logged, so the null response reaches onPostExecute.
            JSONObject json = params[0];
            //コールバックの取得
            if (request_type == REQUEST_TYPE_DOWNLOAD) {
                //native_download_callback取得
                this.CPPFunctionToBeCalled = json.getString("native_download_callback");
                //native_progress_callbackの取得（なければ取得しない）
                if (!json.isNull("native_progress_callback")) {
                    this.CPPFunctionProgress = json.getString("native_progress_callback");
                }
                //SaveFileNameの取得
                fileName = json.getString("SaveFileName");
            } else if (request_type == REQUEST_TYPE_UPLOAD) {
                //native_upload_calback取得
                this.CPPFunctionToBeCalled = json.getString("native_upload_callback");
                //native_progress_callbackの取得（なければ取得しない）
                if (!json.isNull("native_progress_callback")) {
                    this.CPPFunctionProgress = json.getString("native_progress_callback");
                }
                //SaveFileNameの取得
                fileName = json.getString("SaveFileName");
            } else {
                // Normal requests read only their result callback; they never send progress.
                this.CPPFunctionToBeCalled = json.getString("native_response_callback");
            }

            //URLの取得
            strUrl = json.getString("url");
            //リクエストメソッドの取得
            if (!json.isNull("request_method")) {
                //リクエストメソッド変更
                method = json.getString("request_method");
            }
            //カテゴリーの取得
            if (!json.isNull("category")) {
                // When present, the category is echoed in progress and result messages so the
                // native side can match them to this request.
                category = json.getLong("category");
            }
            //ヘッダの取得
            JSONObject headers = null;
            if (!json.isNull("headers")) {
                headers = json.getJSONObject("headers");
            }
            //パラメータの取得
            if (!json.isNull("params")) {
                parameters = json.getJSONObject("params");
            }

            // httpとhttpsの設定を追加する
            if (strUrl.contains("https://")) {
                schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            } else {
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            }

            // 接続のタイムアウト設定
            HttpParams params_http = new BasicHttpParams();
            // 10 000 ms socket read timeout; expiry surfaces as SocketTimeoutException and is
            // reported as status 2.
            HttpConnectionParams.setSoTimeout(params_http, 10000);
            // Single-connection manager owned by this task; the finally block shuts it down after
            // the body has been consumed.
            SingleClientConnManager cm = new SingleClientConnManager(params_http, schemeRegistry);

            // DefaultHttpClientにconnectionManagerとhttp paramsを渡す
            httpClient = new DefaultHttpClient(cm, params_http);
            // gzipレスポンスを展開するインターセプタを追加
            httpClient.addResponseInterceptor(new GzipHttpResponseInterceptor());
            //ファイルまたはフォームか？
            if (request_type == REQUEST_TYPE_UPLOAD) {
                //ファイルアップロード
                File file = new File(fileName);
                // For uploads the path is fixed before sending, so a later success reports status
                // 1 with this path.
                FullPath = file.getAbsolutePath();
                //送るファイルの登録
                FileEntity entity = new FileEntity(file, "image/png");
                //ファイルサイズ取得
                dataSize = file.length();
                //リクエストメソッド振り分け
                if (method.isEmpty() || method.equals("POST")) {
                    // Uploads support only POST (or empty) and PUT; the file is sent as image/png
                    // and the params object is ignored.
                    HttpPost httpPost = new HttpPost(strUrl);
                    httpPost.setEntity(entity);
                    httpUriRequest = httpPost;
                } else if (method.equals("PUT")) {
                    HttpPut httpPut = new HttpPut(strUrl);
                    httpPut.setEntity(entity);
                    httpUriRequest = httpPut;
                }
            } else {
                //POSTデータを送る
                StringEntity entity = new StringEntity(parameters.toString(), "UTF-8");
                // Non-upload requests send the params object as a UTF-8 JSON body, "{}" when no
                // params were given.
                entity.setContentType("application/json");
                //リクエストメソッド振り分け
                if (method.isEmpty() || method.equals("POST")) {
                    HttpPost httpPost = new HttpPost(strUrl);
                    httpPost.setEntity(entity);
                    httpUriRequest = httpPost;
                } else if (method.equals("PUT")) {
                    HttpPut httpPut = new HttpPut(strUrl);
                    httpPut.setEntity(entity);
                    httpUriRequest = httpPut;
                } else if (method.equals("DELETE")) {
                    // DELETE and the GET fallback carry no body, so params are not sent for them.
                    httpUriRequest = new HttpDelete(strUrl);
                } else {
                    //GET
                    httpUriRequest = new HttpGet(strUrl);
                }
            }
            //ヘッダー設定
            if (headers != null) {
                // Each header value is read with getString, so JSON numbers or booleans are sent
                // as their text.
                JSONArray key = headers.names();
                for (int j = 0; j < key.length(); j++) {
                    String keyStr = key.getString(j);
                    String nameStr = headers.getString(keyStr);
                    httpUriRequest.addHeader(keyStr, nameStr);
                }
            }
            //通信開始
            response = httpClient.execute(httpUriRequest);
            //ダウンロード処理
            if (request_type == REQUEST_TYPE_DOWNLOAD) {
                //ヘッダからデータサイズ取得
                dataSize = response.getEntity() == null ? 0l : response.getEntity().getContentLength();
                //ステータスコードのチェック
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 is saved to a file; any other status posts an error and the body is not
                // read.
                if (HttpStatus.SC_OK == statusCode) {
                    // The application directory is created, but the file is written at
                    // SaveFileName exactly as given.
                    String saveDir = FileHelper.getApplicationDirectory();
                    File sdcard = new File(saveDir);
                    //ディレクトリ作成
                    sdcard.mkdir();
                    //ファイル作成
                    File file = new File(fileName);
                    FullPath = file.getAbsolutePath();
                    InputStream content = response.getEntity().getContent();
                    //バッファ作成
                    BufferedInputStream in = new BufferedInputStream(content, 16 * 1024);
                    BufferedOutputStream fop = new BufferedOutputStream(new FileOutputStream(file, false), 16 * 1024);
                    // 16 KiB chunks; each chunk triggers at most one progress publication.
                    byte[] buff = new byte[16 * 1024];
                    int size;
                    long contents = 0;
                    //downlode file
                    while (-1 != (size = in.read(buff))) {
                        //中断処理
                        if (isCancelled()) {
                            fop.close();
                            // A cancelled download closes the partial file and leaves through the
                            // SocketTimeoutException handler, so the callback gets status 2 with
                            // the file path.
                            throw new SocketTimeoutException();
                        }
                        fop.write(buff, 0, size);
                        // A chunked or gzip-inflated response has a length of -1, so no progress
                        // is published; with 1 000 000 bytes expected, the first 16 384-byte chunk
                        // gives 0.016.
                        contents += size;
                        //プログレス処理
                        if(dataSize > 0)    publishProgress(contents);
                    }
                    fop.flush();
                    fop.close();
                    in.close();
                } else {
                    JSONObject json_error = new JSONObject();
                    // At this point FullPath is still empty for a download, so the error carries
                    // an empty file path.
                    json_error.put(STATUS_TAG, REQUEST_TYPE_UPLOAD + 1);
                    json_error.put(FILEPATH_TAG, FullPath);
                    SendMessage(CPPFunctionToBeCalled, json_error);
                    this.errorSended = true;
                }
            } else {
                // レスポンス本文を取得
                HttpEntity entity = response.getEntity();
                // A response without an entity yields an empty responseText instead of a null
                // stream.
                InputStream is = entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        // Every line, including the last, gets "\n" appended, so a body "ok"
                        // becomes "ok\n".
                        sb.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                responseText = sb.toString();
            }
        } catch (JSONException e) {
            // No message is posted here, so errorSended stays false and onPostExecute reports the
            // failure.
            e.printStackTrace();
        } catch (SocketException e) {
            JSONObject json_error = new JSONObject();
            try {
                json_error.put(STATUS_TAG, REQUEST_TYPE_UPLOAD + 1);
                json_error.put(RESPONSE_TAG, e.getMessage());
                // The file path is attached only for downloads whose path has already been set.
                if (request_type == REQUEST_TYPE_DOWNLOAD && FullPath != "")
                    json_error.put(FILEPATH_TAG, FullPath);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            SendMessage(CPPFunctionToBeCalled, json_error);
            this.errorSended = true;
        } catch (SocketTimeoutException e) {
            JSONObject json_error = new JSONObject();
            try {
                // Timeouts and cancelled downloads report status 2, unlike the status 4 used for
                // other I/O failures.
                json_error.put(STATUS_TAG, REQUEST_TYPE_DOWNLOAD);
                json_error.put(RESPONSE_TAG, e.getMessage());
                if (request_type == REQUEST_TYPE_DOWNLOAD && FullPath != "")
                    json_error.put(FILEPATH_TAG, FullPath);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            SendMessage(CPPFunctionToBeCalled, json_error);
            this.errorSended = true;
        } catch (IOException e) {
            JSONObject json_error = new JSONObject();
            try {
                json_error.put(STATUS_TAG, REQUEST_TYPE_UPLOAD + 1);
                json_error.put(RESPONSE_TAG, e.getMessage());
                if (request_type == REQUEST_TYPE_DOWNLOAD && FullPath != "")
                    json_error.put(FILEPATH_TAG, FullPath);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            SendMessage(CPPFunctionToBeCalled, json_error);
            this.errorSended = true;
        } finally {
            // Shutdown releases the connection; removal runs even after exceptions, so
            // removeAllRequest never cancels a task whose background work is done.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
            HTTPRequester.removeRequest(this);
        }
        return response;
    }

    /**
     * プログレス通知
     * @param contents
     */
    @Override
    protected void onProgressUpdate(final Long... contents){
        // Only downloads with a known positive size publish progress, so dataSize is positive
        // here.
        float progress = (float)contents[0]/dataSize;
        long time = System.currentTimeMillis();
        //プログレス通知が可能な時のみ処理する
        if(!this.errorSended && progress > prevProgress + PROGRESS_OFFSET && time > prevTime + TIME_OFFSET) {
            try {
                final JSONObject json_progress = new JSONObject();
                if (category != null) json_progress.put(CATEGORY_TAG, category);
                //プログレスデータ送信
                this.prevProgress = progress;
                this.prevTime = time;
                // The fraction is sent as a string with three decimals, such as "0.016".
                json_progress.put(PROGRESS_TAG, String.format("%.3f", progress));
                json_progress.put(FILEPATH_TAG, FullPath);
                SendMessage(CPPFunctionProgress, json_progress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通信終了後に自動的にする関数
     * @param entity
     */
    @Override
    protected void onPostExecute(final HttpResponse entity) {
        try {
            JSONObject json_response = new JSONObject();
            // A non-null response counts as success even for a non-200 normal request, whose
            // status code is not checked; only the body text is passed on.
            if(entity != null && !this.errorSended) {
                if (category != null) json_response.put(CATEGORY_TAG, category);
                json_response.put(RESPONSE_TAG, responseText);
                //ダウンロード・アップロード処理の場合、status・filepathも返す
                if(request_type == REQUEST_TYPE_DOWNLOAD || request_type == REQUEST_TYPE_UPLOAD) {
                    json_response.put(FILEPATH_TAG, FullPath );
                    //ファイルが見つからなかった場合、エラーにしてあげる
                    if(FullPath.isEmpty()) {
                        json_response.put(STATUS_TAG, REQUEST_TYPE_UPLOAD + 1 );
                    } else {
                        json_response.put(STATUS_TAG, REQUEST_TYPE_NORMAL);
                    }
                } else {
                    json_response.put(STATUS_TAG, REQUEST_TYPE_NORMAL);
                }
                SendMessage(CPPFunctionToBeCalled, json_response);
            } else if(!this.errorSended){
                //通信がnullならエラー
                json_response.put(STATUS_TAG, REQUEST_TYPE_UPLOAD + 1 );
                SendMessage(CPPFunctionToBeCalled, json_response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the result fails, the callback still fires, with an empty object.
            SendMessage(CPPFunctionToBeCalled, new JSONObject());
        }
    }

    /**
     * Posting to the handler makes every native callback run on the handler's thread, in the order
     * the messages were posted.
     */
    public void SendMessage(final String called, final JSONObject json) {
        handler.post(new Runnable() {
            public void run() {
                AndroidNDKHelper.SendMessageWithParameters(called, json);
            }
        });
    }

    /**
     * Replaces a gzip-encoded response entity before the body is read, so the streaming code above
     * always sees decompressed bytes.
     */
    private class GzipHttpResponseInterceptor implements HttpResponseInterceptor {
        public void process(final HttpResponse response, final HttpContext context) {
            final HttpEntity entity = response.getEntity();

            // gzip判定
            final Header contentEncoding = entity == null ? null : entity.getContentEncoding();
            if (contentEncoding != null) {
                inflateGzip(response, contentEncoding);
            }
        }

        // gzip判定
        private void inflateGzip(final HttpResponse response, final Header contentEncoding) {
            // inflateGunzip
            for (final HeaderElement element : contentEncoding.getElements()) {
                if (element.getName().equalsIgnoreCase("gzip")) {
                    // Only the first gzip element matters; after wrapping the entity the loop
                    // stops.
                    response.setEntity(new GzipInflatingEntity(response.getEntity()));
                    break;
                }
            }
        }

        private class GzipInflatingEntity extends HttpEntityWrapper {
            public GzipInflatingEntity(final HttpEntity wrapped) {
                super(wrapped);
            }

            @Override
            public InputStream getContent() throws IOException {
                return new GZIPInputStream(wrappedEntity.getContent());
            }

            @Override
            public long getContentLength() {
                // The inflated size is unknown, so -1 is returned; a gzip download therefore gets
                // dataSize -1 and sends no progress.
                return -1;
            }
        }
    }
}
