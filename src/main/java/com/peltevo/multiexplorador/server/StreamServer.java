/*
 * Runs a small HTTP server on a loopback port that serves one file, either an SMB file or a Google
 * Drive file, so it can be read by URI on this device. The constructor binds the socket and starts
 * a daemon ConnectionAcceptor thread, and buildUri gives the address to read from. Each request's
 * properties reach respond, which picks serveFile or serveDrive by whether a Drive service was
 * given. Both serve methods honour one byte range with a 206 reply, answer a matching
 * If-None-Match with 304, and add Accept-Ranges to every reply.
 */
package com.peltevo.multiexplorador.server;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import android.net.Uri;

import com.google.common.io.ByteStreams;
import com.peltevo.multiexplorador.api.DriveHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Serves a single file over local HTTP so that it can be streamed.
 */
public class StreamServer {

    /**
     * Holds the source for SMB serving and is null when the server serves a Drive file.
     */
    private SmbFile file = null;
    private com.google.api.services.drive.model.File driveFile = null;
    /**
     * Is non-null only for Drive servers, and respond uses it to pick serveDrive.
     */
    private com.google.api.services.drive.Drive driveService = null;
    /**
     * Sent as the content type on 200, 206 and 304 replies.
     */
    private String contentType = null;
    private Thread serverThread;

    /**
     * Port 0 lets the system pick a free port, and binding to localhost limits the server to this
     * device. The daemon flag keeps the accept thread from holding the process open. When cType is
     * null, the SMB file's own content type is used.
     */
    public StreamServer(SmbFile fOp, String cType) throws IOException {
        this.file = fOp;
        this.contentType = cType == null ? this.file.getContentType() : cType;
        serverSocket = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
        serverThread = new Thread(new ConnectionAcceptor(this));
        serverThread.setName("Stream sobre HTTP");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /** Serves a Google Drive file, read through the given Drive service. */
    public StreamServer(com.google.api.services.drive.model.File dFile, com.google.api.services.drive.Drive service, String cType) throws IOException {
        // The delegated constructor gets a null file, so cType must not be null here, or reading
        // the file's content type fails.
        this(null, cType);
        this.driveFile = dFile;
        this.driveService = service;
    }

    /**
     * @return Uri con la que acceder al servicio
     */
    public Uri buildUri(String fileName) {
        Uri u = null;
        String path = null;
        try {
            // The port is read from the bound socket, and fileName, if given, is URL-encoded, so
            // "mi video.mp4" becomes mi+video.mp4.
            path = "http://localhost:" + serverSocket.getLocalPort();
            if (fileName != null)
                path += '/' + URLEncoder.encode(fileName, "UTF-8");
            u = Uri.parse(path);
        } catch (Exception e) {
            // On failure, the path built so far is parsed as it stands.
            u = Uri.parse(path);
        }
        return u;
    }

    /**
     * Respons to server a server request for the speccified file
     *
     * @param requestProperties Request properties.
     * @return Response response.
     */
    Response respond(Properties requestProperties) {
        return (null == driveService) ? serveFile(requestProperties, this.file) : serveDrive(requestProperties, this.driveFile);
    }

    /**
     * Serves the given file, honouring the Range and If-None-Match request headers.
     *
     * @param requestProperties Request properties.
     * @param file              File instance.
     * @return Response response.
     */
    Response serveFile(Properties requestProperties, SmbFile file) {
        Response sendingResponse = null;
        try {
            // A failure while checking existence is ignored and serving goes on, so only a file
            // known to be missing gives 404.
            if (!file.exists())
                sendingResponse = new Response(this, "404 Not Found", "text/plain",
                        "Error 404, Archivo no encontrado.");
        } catch (Exception e) {
        }
        if (sendingResponse == null)
            try {
                String mimetype = this.contentType;
                // The ETag is a hex hash of the path, last-modified time and length joined as
                // text, so a change to any of them normally changes it.
                String fileETag = Integer.toHexString((file.getPath() + file.lastModified() + file.length()).hashCode());
                long startFrom = 0L;
                long endAt = -1L;

                // Properties are looked up by lowercase names, so the request properties must be
                // keyed that way.
                String range = requestProperties.getProperty("range");

                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            // Only a start-end pair is read. bytes=500-999 sets 500 and 999.
                            // bytes=500- sets 500, then fails on the empty end and leaves endAt at
                            // -1. bytes=-500 has its minus at index 0, so it is served as if from
                            // byte 0.
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                // Change return code and add Content-Range header when skipping is
                // requested
                long fileLen = file.length();
                // Any Range header, even one in another unit, takes this branch with startFrom at
                // least 0, so such requests get 206 rather than 200 and If-None-Match is not
                // checked.
                if (null != range && startFrom >= 0) {
                    // A start at or past the end gives 416, for example bytes=1000- on a 1000-byte
                    // file, or any range on an empty file.
                    if (startFrom >= fileLen) {
                        sendingResponse = new Response(this, "416 Requested Range Not Satisfiable", "text/plain", "");
                        sendingResponse.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        sendingResponse.addHeader("ETag", fileETag);
                    } else {
                        if (endAt < 0 || endAt >= fileLen)
                            endAt = fileLen - 1;
                        long newLen = endAt - startFrom + 1;
                        // An end before the start, such as 800-100, would give a negative length,
                        // so it is clamped to 0.
                        if (newLen < 0)
                            newLen = 0;
                        final long dataLen = newLen;
                        // Each answer reads through an SmbFile of its own: closing a stream closes the
                        // file it was opened on, which another connection may have opened again.
                        SmbFileInputStream fis = new SizedStream(this, new SmbFile(file, ""), dataLen);
                        // skip may move fewer bytes than asked: skipFully goes on to the range's start.
                        ByteStreams.skipFully(fis, startFrom);
                        sendingResponse = new Response(this, "206 Partial Content", mimetype, fis, dataLen);
                        sendingResponse.addHeader("Content-Length", "" + dataLen);
                        sendingResponse.addHeader("Content-Range", "bytes " + startFrom + "-"
                                + endAt + "/" + fileLen);
                        sendingResponse.addHeader("ETag", fileETag);
                    }
                } else {
                    // The ETag check applies only to requests without a Range header, and a match
                    // returns 304 with an empty body.
                    if (fileETag.equals(requestProperties.getProperty("if-none-match")))
                        sendingResponse = new Response(this, "304 Not Modified", mimetype, "");
                    else {
                        SmbFileInputStream s = new SmbFileInputStream(new SmbFile(file, ""));
                        sendingResponse = new Response(this, "200 OK", mimetype, s, fileLen);
                        sendingResponse.addHeader("Content-Length", "" + fileLen);
                        sendingResponse.addHeader("ETag", fileETag);
                    }
                }
            } catch (IOException ioe) {
                // Any IOException in this block, from reading the size, opening the stream or
                // skipping, gives 403 with a text message.
                sendingResponse = new Response(this, "403 Forbidden", "text/plain",
                        "FORBIDDEN: Falló la lectura del fichero.");
            }

        // Every reply, including 404, 416 and 403, announces byte-range support.
        sendingResponse.addHeader("Accept-Ranges", "bytes");
        return sendingResponse;
    }

    /**
     * Applies the same range and ETag rules as serveFile, but to a Drive file whose size comes
     * from its metadata. Each 200 or 206 reply opens a new download through DriveHelper. There is
     * no 404 case, and an IOException gives 403.
     */
    Response serveDrive(Properties requestProperties, com.google.api.services.drive.model.File file) {
        Response sendingResponse = null;

        try {
            String mimetype = this.contentType;
            // The ETag hashes the title, the modified time value and the size, and the space keeps
            // the time and size digits apart.
            String fileETag = Integer.toHexString((file.getTitle() + file.getModifiedDate().getValue() + " " + file.getFileSize()).hashCode());
            long startFrom = 0L;
            long endAt = -1L;

            String range = requestProperties.getProperty("range");

            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // Change return code and add Content-Range header when skipping is
            // requested
            long fileLen = file.getFileSize();
            if (null != range && startFrom >= 0) {
                if (startFrom >= fileLen) {
                    sendingResponse = new Response(this, "416 Requested Range Not Satisfiable", "text/plain", "");
                    sendingResponse.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    sendingResponse.addHeader("ETag", fileETag);
                } else {
                    if (endAt < 0 || endAt >= fileLen)
                        endAt = fileLen - 1;
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0)
                        newLen = 0;
                    final long dataLen = newLen;
                    // downloadStream is given no offset, so skipFully has to read and discard
                    // startFrom bytes from it. Only this range reply is wrapped, so that
                    // available() reports dataLen.
                    InputStream fis = new SizedBufferedStream(this, DriveHelper.downloadStream(file.getId(), driveService), dataLen);
                    // skip may move fewer bytes than asked: skipFully goes on to the range's start.
                    ByteStreams.skipFully(fis, startFrom);
                    sendingResponse = new Response(this, "206 Partial Content", mimetype, fis, dataLen);
                    sendingResponse.addHeader("Content-Length", "" + dataLen);
                    sendingResponse.addHeader("Content-Range", "bytes " + startFrom + "-"
                            + endAt + "/" + fileLen);
                    sendingResponse.addHeader("ETag", fileETag);
                }
            } else {
                if (fileETag.equals(requestProperties.getProperty("if-none-match")))
                    sendingResponse = new Response(this, "304 Not Modified", mimetype, "");
                else {
                    // The full reply passes the download stream on as it is, without a sized
                    // wrapper.
                    InputStream s = DriveHelper.downloadStream(file.getId(), driveService);
                    sendingResponse = new Response(this, "200 OK", mimetype, s, fileLen);
                    sendingResponse.addHeader("Content-Length", "" + fileLen);
                    sendingResponse.addHeader("ETag", fileETag);
                }
            }
        } catch (IOException ioe) {
            sendingResponse = new Response(this, "403 Forbidden", "text/plain",
                    "FORBIDDEN: Falló la lectura del fichero.");
        }

        sendingResponse.addHeader("Accept-Ranges", "bytes");
        return sendingResponse;
    }

    /**
     * Uses an HTTP-style date pattern with English day and month names from Locale.US. The zone is
     * fixed to GMT, so the literal GMT suffix matches the time shown.
     */
    static final SimpleDateFormat DATE_FORMAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Bound in the constructor and read by ConnectionAcceptor and buildUri. Its null initializer
     * runs before the constructor body, so it does not overwrite the bound socket.
     */
    ServerSocket serverSocket = null;
}
