package com.renvolia.framework.player;

import com.renvolia.framework.utils.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Observable;

/**
 * A local HTTP proxy for Shoutcast/Icecast streams: a player asks it for
 * http://127.0.0.1:PORT/STREAM_URL, it fetches the stream with ICY metadata turned on, passes the audio
 * on without the metadata blocks and tells its observers each metadata text (e.g.
 * "StreamTitle='Artist - Title';").
 */
public class StreamProxy extends Observable {

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private String userAgent;

    public void init() throws IOException {
        serverSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void start() {
        acceptThread = new Thread(() -> {
            while (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    new Thread(() -> serve(client), "StreamProxy-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StreamProxy");
        acceptThread.start();
    }

    public void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        if (acceptThread != null)
            acceptThread.interrupt();
    }

    private void serve(Socket client) {
        HttpURLConnection connection = null;
        try (Socket socket = client) {
            String requestLine = readLine(socket.getInputStream());
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2)
                return;
            URL url = new URL(parts[1].substring(1));
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol()))
                return;
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            OutputStream out = socket.getOutputStream();
            String contentType = connection.getContentType() != null ? connection.getContentType() : "audio/mpeg";
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] buffer = new byte[Math.max(metaInt, 8192)];
            while (!Thread.currentThread().isInterrupted()) {
                int n;
                if (metaInt > 0) {
                    in.readFully(buffer, 0, metaInt);
                    out.write(buffer, 0, metaInt);
                    int metaLength = in.readUnsignedByte() * 16;
                    if (metaLength > 0) {
                        byte[] meta = new byte[metaLength];
                        in.readFully(meta);
                        String text = new String(meta, StandardCharsets.UTF_8);
                        int end = text.indexOf('\0');
                        setChanged();
                        notifyObservers(end >= 0 ? text.substring(0, end) : text);
                    }
                } else if ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            Log.d("StreamProxy: " + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
