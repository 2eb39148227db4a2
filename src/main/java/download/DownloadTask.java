package download;

import android.net.Uri;

import androidx.annotation.Keep;

import app.audio.FeatureFlags;
import app.audio.FileLocator;
import app.log.Log2;

import com.weldavia.shared.client.services.ApiServices;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the file of a TransferRequest (a contribution, a server asset) into the app's files: a streaming GET of
 * its URL (a path is taken under the server's file address), resumed with a Range request from the part already
 * written when the transfer was paused. The local path is handed to the request on completion.
 */
public class DownloadTask extends Transfer {
    private static final long PROGRESS_STEP = 256 * 1024;

    @Keep
    private String target;

    @Keep
    protected DownloadTask() {
    }

    public DownloadTask(final TransferRequest transferable) {
        super(transferable);
    }

    @Override
    protected void startNew() {
        onError(-12, "no url");
    }

    @Override
    protected void continueTransfer() {
        try {
            String url = transferable.getUrl();
            if (!url.contains("://")) {
                url = FeatureFlags.ServerUrls.fileBaseUrl + url;
            }
            if (target == null) {
                target = FileLocator.assetFile(Uri.parse(url).getLastPathSegment()).getAbsolutePath();
            }
            File file = new File(target);
            long offset = file.length();
            Request.Builder request = new Request.Builder().url(url);
            Map<String, String> headers = transferable.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            if (offset > 0) {
                request.header("Range", "bytes=" + offset + "-");
            }
            ApiServices.getHttpClient().newCall(request.build()).enqueue(new DownloadCallback(file, offset));
        } catch (final Exception e) {
            Log2.errorWithThrowable(tag, "download.error " + e.getMessage(), e);
            onError(-12, e.getLocalizedMessage());
        }
    }

    private void receive(ResponseBody body, File file, long offset) throws IOException {
        long length = body.contentLength();
        long total = length >= 0 ? offset + length : 0;
        long done = offset;
        long reported = offset;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, offset > 0)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return;
                }
                out.write(buffer, 0, count);
                done += count;
                if (done - reported >= PROGRESS_STEP) {
                    reported = done;
                    listener.onProgress(this, done, total);
                }
            }
        }
        listener.onProgress(this, done, total != 0 ? total : done);
        complete(file.getAbsolutePath());
    }

    private class DownloadCallback implements Callback {
        private final File file;
        private final long offset;

        DownloadCallback(File file, long offset) {
            this.file = file;
            this.offset = offset;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log2.errorWithThrowable(tag, "download.failed", e);
            onError(-11, e.getLocalizedMessage());
        }

        @Override
        public void onResponse(Call call, Response response) {
            try (ResponseBody body = response.body()) {
                int code = response.code();
                if (code == 206) {
                    receive(body, file, offset);
                } else if (code == 200) {
                    receive(body, file, 0);
                } else {
                    onError(code, response.message());
                }
            } catch (final Exception e) {
                Log2.errorWithThrowable(tag, "download.error " + e.getMessage(), e);
                onError(-11, e.getLocalizedMessage());
            }
        }
    }
}
