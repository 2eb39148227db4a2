/*
 * Uploads a file to the server in chunks through the upload service, driven by Retrofit callbacks.
 * A new transfer starts with a prepare call carrying the total size and headers, and a resumed one
 * starts with an info call. Each request is tagged with a stage, so the shared callback knows
 * which reply it is reading. A 308 reply carries the range the server holds and triggers the next
 * chunk from the following byte. A 200 to prepare completes the transferable and starts chunking
 * from byte 0, a 200 to a chunk or to info pauses in processing, and a 201 completes. The stream
 * and size are cached across chunks.
 */
package com.weldavia.shared.client.transfer;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;

import app.log.Log2;

import com.weldavia.shared.client.response.BaseResponse;
import com.weldavia.shared.client.response.UploadResponse;
import com.weldavia.shared.client.services.ApiServices;

import app.device.AppFlags;

import app.media.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.annotation.Annotation;
import java.nio.channels.FileChannel;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Converter;

import util.DisplayUtil;

public class Upload extends Transfer {
    /**
     * Computed in int arithmetic from a megabyte count, for example 5 gives 5 * 1024 * 1024 =
     * 5,242,880 bytes; a count of 2048 or more overflows int.
     */
    private static final int CHUNK_SIZE = AppFlags.uploadChunkMegabytes * 1024 * 1024;

    /**
     * Zero means not yet known, so loadTotalSize fetches it lazily.
     */
    private transient long totalSize;
    /**
     * Next byte to send: set to 0 after prepare, to the server's last byte plus one after a 308,
     * and to totalSize after a 200 on a chunk or on info.
     */
    private transient long offset;
    /**
     * Kept open between chunks so each chunk only reseeks; closeStream nulls it so the next
     * openStream reopens the file.
     */
    private transient FileInputStream stream;

    @Keep
    protected Upload() {
    }

    public Upload(final TransferRequest transferable) {
        super(transferable);
    }

    /**
     * A fresh upload first announces its size to the server via prepare.
     */
    @Override
    protected void startNew() {
        sendPrepare();
    }

    /**
     * A resumed upload first asks the server what it already holds, and the stage-3 reply decides
     * the offset.
     */
    @Override
    protected void continueTransfer() {
        requestInfo();
    }

    /**
     * A plain local path is turned into a file Uri, and anything else is parsed as a Uri; both are
     * opened read-only through the content resolver. AutoCloseInputStream closes the descriptor
     * together with the stream, and the call does nothing while a stream is already open.
     */
    private void openStream() throws FileNotFoundException {
        if (stream == null) {
            ParcelFileDescriptor fileDescriptor = context.getContentResolver()
                    .openFileDescriptor(MediaUtil.isLocalFile(transferable.getUri()) ? Uri.fromFile(new File(transferable.getUri())) : Uri.parse(transferable.getUri()), "r");
            stream = new ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor);
        }
    }

    private void loadTotalSize() {
        // A size of 0 is treated as unknown, so a file reported as empty is queried again on every
        // call.
        if (totalSize == 0) {
            totalSize = MediaUtil.getFileSize(context, transferable.getUri());
        }
    }

    /**
     * Close errors are ignored; nulling the field is what lets a later chunk reopen the file.
     */
    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignore) {
            }
            stream = null;
        }
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Exceptions thrown while building the request are reported with code -12; network failures
     * arrive later through the callback as -11.
     */
    private void requestInfo() {
        sleepOneSecond();
        try {
            loadTotalSize();
            ApiServices.getUploadService()
                    .info(transferable.getSessionId(), transferable.getUrl())
                    .enqueue(new UploadCallback(3));
        } catch (final Exception e) {
            Log2.errorWithThrowable(tag, "info.error " + e.getMessage(), e);
            onError(-12, e.getLocalizedMessage());
        }
    }

    /**
     * Runs after a 200 to prepare: it passes the returned uri and token to the transferable,
     * stores it, tells the listener, then starts the first chunk at offset 0 if still running. A
     * cancelled transfer does nothing.
     */
    private void onFinished(String message, String token) {
        if (!isCancelled()) {
            this.message = message;
            innerState = 11;
            transferable.complete(message, token);
            transferable.save();
            listener.onFinished(this);
            if (isRunning()) {
                sendChunk();
            }
        }
    }

    /**
     * Runs when the server has every byte: the upload pauses with state 21 and the server's
     * message instead of finishing here.
     */
    private void onProcessing(String message) {
        if (!isCancelled()) {
            Log2.debug(tag, "onProcessing " + message);
            this.message = message;
            super.onPause(21, message);
        }
    }

    /**
     * Runs after each 308: it stores progress, reports offset out of totalSize, then sends the
     * next chunk. When cancelled it only closes the stream, so the file is released and no further
     * chunk goes out.
     */
    private void onTransferring() {
        if (!isCancelled()) {
            Log2.debug(tag, "onTransferring " + offset + "/" + totalSize);
            message = null;
            transferable.save();
            listener.onProgress(this, offset, totalSize);
            if (isRunning()) {
                try {
                    sendChunk();
                } catch (final Exception e) {
                    e.printStackTrace();
                    onError(-12, e.getLocalizedMessage());
                }
            }
        } else {
            closeStream();
        }
    }

    /**
     * Closing here means a retry reopens the file and seeks from offset again.
     */
    @Override
    protected void onError(int errorCode, String message) {
        super.onError(errorCode, message);
        closeStream();
    }

    private void sendPrepare() {
        try {
            loadTotalSize();
            final Map<String, String> headers = transferable.getHeaders();
            // The app version name is put into the map returned by getHeaders before the prepare
            // request is built.
            headers.put("version", DisplayUtil.getVersionName(context));
            ApiServices.getUploadService()
                    .prepare(totalSize, transferable.getSessionId(), headers)
                    .enqueue(new UploadCallback(1));
        } catch (final Exception e) {
            Log2.errorWithThrowable(tag, "prepare.error " + e.getMessage(), e);
            onError(-12, e.getLocalizedMessage());
        }
    }

    private void sendChunk() {
        sleepOneSecond();
        if (isRunning()) {
            try {
                // Counts chunk attempts since the last 308 reply, which resets it to 0.
                retries += 1;
                loadTotalSize();
                openStream();
                // The chunk is the smaller of the remaining bytes and CHUNK_SIZE. For example,
                // with total 12,000,000, CHUNK_SIZE 5,242,880 and offset 10,485,760, the chunk is
                // 1,514,240 bytes and the range header reads bytes 10485760-11999999/12000000.
                int chunkSize = (int) Math.min(totalSize - offset, (long) CHUNK_SIZE);
                if (chunkSize > CHUNK_SIZE) {
                    chunkSize = CHUNK_SIZE;
                }
                final byte[] data = new byte[chunkSize];
                // Seeking the channel each time makes the read start at offset whatever earlier
                // reads consumed.
                final FileChannel channel = stream.getChannel();
                channel.position(offset);
                stream.read(data);
                ApiServices.getUploadService()
                        .transfer(chunkSize, "bytes " + offset + "-" + (offset + chunkSize - 1) + "/" + totalSize,
                                transferable.getSessionId(), transferable.getUrl(),
                                RequestBody.create(data, MediaType.parse("video/*")))
                        .enqueue(new UploadCallback(2));
            } catch (final Exception e) {
                Log2.errorWithThrowable(tag, "transfer.error " + e.getMessage(), e);
                onError(-12, e.getLocalizedMessage());
            }
        }
    }

    /**
     * One shared callback class for all three requests; stage tells which request the reply
     * answers.
     */
    private class UploadCallback implements Callback {
        // 1: prepare, 2: transfer, 3: info
        private final int stage;

        public UploadCallback(int stage) {
            this.stage = stage;
        }

        /**
         * Transport failures, with no HTTP response, are reported as -11.
         */
        @Override
        public void onFailure(final Call call, final Throwable t) {
            Log2.errorWithThrowable(tag, "UploadResponse.failed", t);
            onError(-11, t.getLocalizedMessage());
        }

        @Override
        public void onResponse(final Call call, final Response response) {
            // A successful HTTP code with success false in the body becomes an error carrying that
            // code and the body's result text.
            final int code = response.code();
            if (response.isSuccessful()) {
                UploadResponse body = (UploadResponse) response.body();
                String message = body.result;
                if (body.success) {
                    switch (code) {
                        case 200:
                            switch (stage) {
                                // A 200 to a chunk or to info means the server holds the whole
                                // file, so offset jumps to totalSize before the processing pause.
                                case 2:
                                case 3:
                                    offset = totalSize;
                                    onProcessing(message);
                                    break;
                                // A 200 to prepare starts the byte upload from the beginning.
                                case 1:
                                    offset = 0;
                                    onFinished(body.uri, body.token);
                                    break;
                            }
                            break;
                        // 201 hands the returned uri to complete from the Transfer base class.
                        case 201:
                            complete(body.uri);
                            break;
                        default:
                            onError(code, message);
                    }
                } else {
                    // Reached when the body's success flag is false even though the HTTP code was
                    // successful.
                    Log2.warn(tag, "unhandled status code " + code);
                    onError(code, message);
                }
            } else if (code == 308) {
                retries = 0;
                // The number after the dash in Range is taken as the last byte received. For
                // example, 0-5242879 gives offset 5,242,880, while a received value of 0 restarts
                // from offset 0.
                final String bytes = response.headers().get("Range");
                final String values[] = bytes.split("-");
                final long receivedBytes = Long.parseLong(values[1]);
                offset = (receivedBytes != 0) ? (receivedBytes + 1) : 0;
                onTransferring();
            } else {
                // Here message is the enclosing transfer's field. A 400 replaces it with the
                // result decoded from the error body as BaseResponse; other codes, or a body that
                // fails to decode, pass the last stored message to onError.
                if (code == 400) {
                    final Converter converter =
                            ApiServices.getRetrofit()
                                    .responseBodyConverter(BaseResponse.class, new Annotation[0]);
                    try {
                        final BaseResponse reason = (BaseResponse) converter.convert(response.errorBody());
                        message = reason.result;
                    } catch (Exception e) {
                        Log2.debug(tag, "Failed decoding error body response");
                    }
                }
                onError(code, message);
            }
        }
    }
}
