/*
 * Uploads and downloads files over HTTP against a storage host whose URL comes from a string
 * resource filled with the personal hostname, the user id and the sepa value from the
 * authentication manager's general info. Both transfers first need the request manager to report a
 * server connection and the connection manager to report the device online; otherwise the callback
 * gets WEB_SOCKET_NOT_CONNECTED at once. Calls are enqueued on one shared OkHttpClient, so results
 * and progress arrive on OkHttp worker threads. Uploads stream the file through a multipart body
 * that reports percentage progress, and downloads stream the response into a file named from the
 * id and extension.
 */
package io.summa.lib;

import android.util.Log;

import io.summa.lib.filestorage.FileStorageDownloadCallback;
import io.summa.lib.filestorage.FileStorageManagerInterface;
import io.summa.lib.filestorage.FileStorageUploadCallback;
import io.summa.lib.helper.ApiError;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.thread.ThreadManagerInterface;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class FileStorageManager implements FileStorageManagerInterface {
    public static final String ROOT_FOLDER = "Coligo Messenger";
    public static final String IMAGE_FOLDER = "image";
    public static final String VIDEO_FOLDER = "video";
    public static final String AUDIO_FOLDER = "audio";
    /**
     * Log tag used by every Log.d call in this class.
     */
    public static final String TAG = "FileStorageManager";
    private final AuthenticationManager authenticationManager;
    /**
     * One client is created per manager and reused for every upload and download.
     */
    private OkHttpClient httpClient;
    private RequestManagerInterface requestManager;
    private ConnectionManager connectionManager;
    private ThreadManagerInterface threadManager;
    private PersonalManager personalManager;

  /**
   * Package-private, so instances are created inside io.summa.lib; the connection manager is bound
   * to the context from Api.getContext(), and the thread manager is the shared singleton.
   */
  FileStorageManager(RequestManagerInterface requestManagerInterface, AuthenticationManager authenticationManager,
                     PersonalManager personalManager) {
        requestManager = requestManagerInterface;
        connectionManager = new ConnectionManager(Api.getContext());
        httpClient = new OkHttpClient();
        threadManager = ThreadManager.getThreadManager();
        this.authenticationManager = authenticationManager;
        this.personalManager = personalManager;
    }


    @Override
    public void uploadFile(final String filePath, String fileType, final FileStorageUploadCallback callback) {
        // The server check runs first and short-circuits, so isOnline is only queried when the
        // server is reachable.
        if (requestManager.checkConnectionToServer() && connectionManager.isOnline()) {

            // The file is not opened here; OkHttp opens it later, when it writes the request body.
            File file = new File(filePath);

            // MediaType.parse returns null for a malformed type string, and the part is then sent
            // without a content type.
            final MediaType mediaType = MediaType.parse(fileType);

            // Create request body
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("Filedata", file.getName(),
                            createCustomRequestBody(mediaType, file, callback))
                    .build();


            // Create URL
            String fileStorageBaseUrl = Api.getContext().getResources()
                    .getString(R.string.file_storage_upload_string,
                            personalManager.getPersonalData().getHostname(),
                            authenticationManager.getGeneralInfo().getUserId(),
                            authenticationManager.getGeneralInfo().getSepa());

            // Create the request
            Request request = new Request.Builder()
                    .url(fileStorageBaseUrl)
                    .post(requestBody)
                    .build();


            // enqueue returns immediately, and the methods below run later on an OkHttp worker
            // thread, so callback implementations must not assume the main thread.
            httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure() called with: call = [" + call + "], " +
                            "e = [" + e.getLocalizedMessage() + "]");

                    if (callback != null) {
                        // This path means no HTTP response arrived at all, which is reported as
                        // GENERIC_SERVER_ERROR.
                        callback.onError(ApiError.GENERIC_SERVER_ERROR);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read as text before the status is checked, because a 200
                    // response carries the stored file id as its text.
                    String stringResponse = response.body().string();
                    Log.d(TAG, "onResponse() called with: call = [" + call.request().url().
                            toString() + "], response = [" + response.code() + " : "
                            + stringResponse + "]");

                    if (callback != null) {
                        // For example a 200 body of "57" becomes onSuccess(57); text that is not a
                        // plain integer makes Integer.parseInt throw NumberFormatException from
                        // this callback.
                        if (response.code() == 200) {
                            // Successfull uplaod
                            callback.onSuccess(Integer.parseInt(stringResponse));

                        } else if (response.code() == 400) {
                            callback.onError(ApiError.FILE_UPLOAD_FAILED);

                        } else if (response.code() == 500) { // Internal server error
                            callback.onError(ApiError.FORM_PARSE_ERROR);
                        } else {
                            // Every status other than 200, 400 and 500, including other 2xx codes,
                            // ends up here.
                            callback.onError(ApiError.GENERIC_SERVER_ERROR);
                        }
                    }

                    // Close the body
                    response.body().close();
                }

            });

        } else {
            // No request is made in this branch; the error is delivered synchronously on the
            // caller's thread.
            callback.onError(ApiError.WEB_SOCKET_NOT_CONNECTED);
        }

    }

    @Override
    public void downloadFile(final int fileId, final String folderPath,
                             final String extension, final FileStorageDownloadCallback callback) {
        if (requestManager.checkConnectionToServer() && connectionManager.isOnline()) {


            // Create URL
            String fileStorageBaseUrl = Api.getContext().getResources()
                    .getString(R.string.file_storage_download_string,
                            personalManager.getPersonalData().getHostname(),
                            authenticationManager.getGeneralInfo().getUserId(),
                            authenticationManager.getGeneralInfo().getSepa(),
                            fileId);

            // Create the request
            Request request = new Request.Builder()
                    .url(fileStorageBaseUrl)
                    .build();

            // The GET has no body; the file id is the last argument formatted into the download
            // URL, and every outcome, progress included, reaches the callback on an OkHttp worker
            // thread.
            httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure and a non-2xx status both end as FILE_DOWNLOAD_FAILED,
                    // so the error code does not tell them apart.
                    callback.onError(ApiError.FILE_DOWNLOAD_FAILED);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // An error status is no file: its body is not saved.
                        if (!response.isSuccessful()) {
                            response.close();
                            callback.onError(ApiError.FILE_DOWNLOAD_FAILED);
                            return;
                        }

                        ResponseBody body = response.body();
                        // contentLength is -1 when the server sends no length, which the progress
                        // check below relies on.
                        long contentLength = body.contentLength();
                        BufferedSource source = body.source();
                        Log.d(TAG, "downloadFile: body.contentLength()" + contentLength);

                        //--get file from network

                        File file = new File(folderPath);
                        // folderPath is treated as a directory. It and any missing parent
                        // directories are created before the output file is opened inside it.
                        if (!file.exists())
                            file.mkdirs();
                        // The name is the id followed directly by extension, so extension must carry
                        // its own separator. For example, fileId 42 with ".png" gives "42.png"
                        // inside the folderPath directory.
                        File outFile = new File(file, fileId + extension);

                        // Okio.sink opens outFile for writing and replaces any existing file of
                        // the same name.
                        BufferedSink sink = Okio.buffer(Okio.sink(outFile));

                        long totalRead = 0;
                        long read = 0;
                        // Each pass moves up to 2048 bytes from the network into the sink's own
                        // buffer, and totalRead counts the bytes received so far.
                        while ((read = source.read(sink.buffer(), 2048)) != -1) {
                            totalRead += read;
                            // An unknown length (-1) gives no progress.
                            if (contentLength > 0) {
                                // Multiplying before dividing keeps whole percentages: 1024 of
                                // 4096 bytes gives 102400 / 4096 = 25, while 1024 / 4096 * 100
                                // would be 0 in integer arithmetic.
                                callback.onProgress((int) ((totalRead * 100) / contentLength));
                            }
                        }

                        sink.writeAll(source);
                        // flush writes the bytes accumulated in the sink's buffer to outFile, and
                        // close releases the file before onSuccess hands it to the caller.
                        sink.flush();
                        sink.close();

                        callback.onSuccess(outFile);
                    } catch (IOException e) {
                        // Any IOException from reading or writing, including opening outFile when
                        // mkdirs could not create the folder, is logged and reported as
                        // FILE_DOWNLOAD_FAILED.
                        Log.d(TAG, "onResponse() called with: call = [" + call + "], " +
                                "response = [" + response + "], e: " + e.toString());

                        callback.onError(ApiError.FILE_DOWNLOAD_FAILED);
                    }
                }


            });

        } else {
            // No request is made here either; the error goes to the callback synchronously on the
            // caller's thread.
            callback.onError(ApiError.WEB_SOCKET_NOT_CONNECTED);
        }


    }

    // Request body that reports upload progress while the file is written
    public static RequestBody createCustomRequestBody(final MediaType contentType, final File file,
                                                      final FileStorageUploadCallback callback) {
        // The anonymous body captures the file and the callback, so each upload needs its own
        // instance.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Read from disk on each call; the multipart body uses it for the part length, and
                // writeTo uses it as the divisor for progress.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // The file is opened only at send time, so it must still exist when the queued
                    // call actually runs.
                    source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long totalLength = contentLength();
                    long totalRead = 0;
                    // Each pass copies up to 2048 bytes from the file into buf and then all of
                    // them to the network sink, so buf never holds more than one chunk.
                    for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
                        sink.write(buf, readCount);
                        totalRead += readCount;

                        // Example: a 10000-byte file after the first 2048-byte chunk gives 204800
                        // / 10000 = 20, and progress reaches 100 when totalRead equals the length.
                        int progress = (int) ((totalRead * 100) / totalLength);
                        callback.onProgress(progress);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A body cut short is not sent as if whole: the call fails instead.
                    throw new IOException(e);
                } finally {
                    // The file is closed on both the normal and the error path; source stays null
                    // when opening failed, so the check avoids closing nothing.
                    if (source != null)
                        source.close();
                }
            }
        };
    }
}
