package com.renvolia.framework.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Makes the players' HTTP data sources: each request goes through the given OkHttpClient with the
 * player's user agent and extra headers, asks for the byte range the player wants, and hands the
 * response headers (e.g. icy-metaint) back to the player.
 */
public class OkHttpDataSourceFactory implements DataSource.Factory {

    private final OkHttpClient client;
    private final String userAgent;
    private final Map<String, String> headers;

    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent, Map<String, String> headers) {
        this.client = client;
        this.userAgent = userAgent;
        this.headers = headers;
    }

    @Override
    public DataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private class OkHttpDataSource extends BaseDataSource {

        private DataSpec dataSpec;
        private Response response;
        private InputStream stream;
        private long bytesToRead;
        private long bytesRead;

        OkHttpDataSource() {
            super(true);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            this.dataSpec = dataSpec;
            bytesRead = 0;
            transferInitializing(dataSpec);
            Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    request.header(header.getKey(), header.getValue());
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet())
                request.header(header.getKey(), header.getValue());
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET)
                    range += dataSpec.position + dataSpec.length - 1;
                request.header("Range", range);
            }
            if (userAgent != null)
                request.header("User-Agent", userAgent);
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP))
                request.header("Accept-Encoding", "identity");
            try {
                response = client.newCall(request.build()).execute();
            } catch (IOException e) {
                throw new HttpDataSource.HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
            }
            int code = response.code();
            ResponseBody body = response.body();
            if (code < 200 || code > 299) {
                byte[] errorBody = body != null ? body.bytes() : new byte[0];
                Map<String, List<String>> responseHeaders = getResponseHeaders();
                String message = response.message();
                closeResponse();
                response = null;
                throw new HttpDataSource.InvalidResponseCodeException(code, message, responseHeaders, dataSpec, errorBody);
            }
            stream = body.byteStream();
            // A server that ignores the range sends the whole resource: skip to the position asked for.
            long skip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
            while (skip > 0) {
                long n = stream.skip(skip);
                if (n <= 0)
                    throw new EOFException();
                skip -= n;
            }
            long contentLength = body.contentLength();
            if (dataSpec.length != C.LENGTH_UNSET)
                bytesToRead = dataSpec.length;
            else
                bytesToRead = contentLength != -1 ? contentLength - (code == 200 ? dataSpec.position : 0) : C.LENGTH_UNSET;
            transferStarted(dataSpec);
            return bytesToRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0)
                return 0;
            if (bytesToRead != C.LENGTH_UNSET) {
                long remaining = bytesToRead - bytesRead;
                if (remaining == 0)
                    return C.RESULT_END_OF_INPUT;
                length = (int) Math.min(length, remaining);
            }
            int read;
            try {
                read = stream.read(buffer, offset, length);
            } catch (IOException e) {
                throw new HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_READ);
            }
            if (read == -1)
                return C.RESULT_END_OF_INPUT;
            bytesRead += read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.emptyMap() : new HashMap<>(response.headers().toMultimap());
        }

        @Override
        public void close() {
            if (response != null) {
                closeResponse();
                response = null;
                stream = null;
                transferEnded();
            }
        }

        private void closeResponse() {
            ResponseBody body = response.body();
            if (body != null)
                body.close();
        }
    }
}
