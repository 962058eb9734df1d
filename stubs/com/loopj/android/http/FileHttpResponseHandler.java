// Stand-in for loopj's FileHttpResponseHandler, which no served version of android-async-http has: a
// response handler that writes a successful response body to the given file before onSuccess is called.
package com.loopj.android.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public abstract class FileHttpResponseHandler extends AsyncHttpResponseHandler {

    private final File file;

    public FileHttpResponseHandler(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void sendResponseMessage(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), body,
                    new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
            return;
        }
        File partial = new File(file.getPath() + ".part");
        try {
            FileOutputStream out = new FileOutputStream(partial);
            try {
                if (body != null) out.write(body);
            } finally {
                out.close();
            }
            if (!partial.renameTo(file)) throw new IOException("could not move " + partial + " to " + file);
        } catch (IOException e) {
            partial.delete();
            sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), body, e);
            return;
        }
        sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), body);
    }
}
