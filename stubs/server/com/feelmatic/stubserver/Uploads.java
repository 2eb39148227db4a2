// Stands in for the app server's resumable upload endpoint (shared ApiServices.UploadService, as transfer.Upload
// drives it):
// POST /upload/ prepares (X-Content-Length = total size, form fields) and answers the upload `uri` and `token`;
// each chunk POSTed to that uri with `X-Content-Range: bytes a-b/total` is stored and answered 308 with
// `Range: bytes=0-<last byte stored>` until the last one, answered 201 with the stored file's path as `uri`;
// `X-Content-Range: bytes */*` asks for the same status without sending bytes.
package com.feelmatic.stubserver;

import static com.feelmatic.stubserver.StubServer.error;
import static com.feelmatic.stubserver.StubServer.map;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Uploads {

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    static class Upload {
        String id;
        String owner;
        Map<String, String> fields = new HashMap<>();
        long total;
        long stored;
        String path;
    }

    private final State state;
    private final Data data;
    final Map<String, Upload> uploads = new HashMap<>();

    Uploads(State state, Data data) {
        this.state = state;
        this.data = data;
    }

    void handle(StubServer.Request request) throws IOException {
        if (!request.method.equals("POST")) {
            return;
        }
        if (request.path.equals("/upload/")) {
            String feelm = request.field("feelm");
            if ("1".equals(request.field("mode")) && (feelm == null || !data.canContribute(request.user, feelm))) {
                request.reply(400, error(400, "not a member of this event"));
                return;
            }
            Upload upload = new Upload();
            upload.id = "v" + state.nextId() + state.newToken().substring(0, 8);
            upload.owner = request.user.uid;
            upload.total = Long.parseLong(request.header("X-Content-Length"));
            request.fields.forEach((name, values) -> upload.fields.put(name, values.get(0)));
            uploads.put(upload.id, upload);
            request.reply(200, answer("/upload/" + upload.id, upload.id));
            return;
        }
        Upload upload = uploads.get(request.path.substring("/upload/".length()));
        if (upload == null || !upload.owner.equals(request.user.uid)) {
            return;
        }
        String range = request.header("X-Content-Range");
        Matcher chunk = RANGE.matcher(range != null ? range : "");
        if (upload.path == null && chunk.matches()) {
            long first = Long.parseLong(chunk.group(1));
            long last = Long.parseLong(chunk.group(2));
            if (Long.parseLong(chunk.group(3)) != upload.total || last >= upload.total
                    || last - first + 1 != request.body.length) {
                request.reply(400, error(400, "bad range " + range));
                return;
            }
            if (first <= upload.stored) {
                try (RandomAccessFile file = new RandomAccessFile(part(upload), "rw")) {
                    file.setLength(first);
                    file.seek(first);
                    file.write(request.body);
                }
                upload.stored = last + 1;
            }
            if (upload.stored == upload.total) {
                upload.path = upload.id + ".mp4";
                part(upload).renameTo(new File(state.folder, upload.path));
                data.uploaded(request.user, upload.fields, upload.path, upload.total);
            }
        } else if (!"bytes */*".equals(range)) {
            request.reply(400, error(400, "bad range " + range));
            return;
        }
        if (upload.path != null) {
            request.reply(201, answer(upload.path, upload.id));
        } else {
            request.exchange.getResponseHeaders().set("Range", "bytes=0-" + Math.max(0, upload.stored - 1));
            request.reply(308, answer(null, upload.id));
        }
    }

    private File part(Upload upload) {
        return new File(state.folder, upload.id + ".part");
    }

    private static Map<String, Object> answer(String uri, String token) {
        return map("success", true, "result", null, "error", 0, "token", token, "uri", uri);
    }
}
