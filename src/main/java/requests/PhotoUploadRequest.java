/*
 * Builds a multipart/form-data body holding one file part named "file", with the file's name and
 * the given MIME type, and declares the matching content type; the sending is left to UploadTask.
 */
package requests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import upload.UploadListener;
import upload.UploadTask;

/** Uploads one file as multipart/form-data (part "file", with its name and type). */
public class PhotoUploadRequest extends UploadTask {
    /**
     * The same constant goes into the body delimiters and into the content-type header; they must
     * match for the server to split the parts.
     */
    private static final String BOUNDARY = "----SmartPanicsUpload";
    private final String path;
    private final String mimeType;

    public PhotoUploadRequest(UploadListener listener, String path, String mimeType) {
        super(listener);
        this.path = path;
        this.mimeType = mimeType;
    }

    @Override
    protected byte[] buildBody() throws IOException {
        File file = new File(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The whole file is read into memory, so the body is the file's size plus the part headers
        // and delimiters.
        out.write(Files.readAllBytes(file.toPath()));
        // The closing delimiter starts on a new line and ends with "--", marking the last part.
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    @Override
    protected String contentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }
}
