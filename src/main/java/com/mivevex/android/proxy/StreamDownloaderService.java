/*
 * Runs an Android service that starts a small HTTP server on the loopback host and hands out proxy
 * URLs that let a player stream tracks while they download. download() registers one
 * StreamDownloader per track, together with an ActiveDownload that appends the downloader's
 * progress bytes to a cache file. The service observes each downloader, writes the bytes, and
 * republishes progress, completion and failure on its own observable. A request carrying the right
 * token and track id resumes that download and suspends the others. A writer thread then feeds the
 * cache file to the client through a pipe, waiting for downloader events whenever it has caught up
 * with the file.
 */
package com.mivevex.android.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivevex.android.network.AudioCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.common.eventing.WeakObservable;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamDownloaderService extends Service implements Observer {

    /**
     * update() compares event types with ==, so downloaders must send these exact constant
     * instances; an equal string built elsewhere would be ignored.
     */
    public static final String EVENT_DOWNLOAD_COMPLETED = "StreamDownloaderService.DownloadCompleted";
    public static final String EVENT_DOWNLOAD_PROGRESS = "StreamDownloaderService.DownloadProgress";
    public static final String EVENT_DOWNLOAD_FAILED = "StreamDownloaderService.DownloadFailed";
    public static final String EVENT_DOWNLOAD_NO_STREAM = "StreamDownloaderService.DownloadNoStream";

    private static final boolean MAKE_PROXY_SLOW = false;
    private static final boolean DEBUG_PROXY = false;

    /**
     * Listeners receive progress, completed, failed and no-stream events here, each carrying a
     * trackID.
     */
    public final WeakObservable observable = new WeakObservable();

    /**
     * server, port and error are set in onCreate: a successful start sets server and port, while
     * exhausting every port leaves both null and sets error.
     */
    private Server server;
    private Integer port;
    private Exception error;

    /**
     * One entry per track id, removed when its download completes, fails or has no stream, or
     * cleared by stopAllDownloads. A ConcurrentHashMap lets NanoHTTPD request threads iterate it
     * while event handlers add and remove entries.
     */
    private Map<Long, ActiveDownload> activeDownloads = new ConcurrentHashMap<Long, ActiveDownload>();

    /**
     * Only stored and returned by the two enableHQ methods below; nothing else here reads it.
     */
    private boolean enableHQ = true;

    /**
     * Generated once per service instance and embedded in every proxy URL; serve() answers 404 to
     * any request whose token differs, just as for an unknown track.
     */
    private final String accessToken = newAccessToken();

    /**
     * Turns 16 random bytes into 32 lowercase hex characters; masking with 0xff keeps each byte in
     * 0..255 so it prints as exactly two digits.
     */
    private static String newAccessToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }


    @Override
    public void onCreate() {

        // Ports are tried in this order and the first one that starts wins; after a failure the
        // server is stopped and discarded before the next port is tried.
        int[] availablePorts = new int[]{ 8888, 8889, 8890, 8891, 8892, 8988, 8989, 8990, 8991, 8992 };
        Exception lastSeenError = null;

        for(int P : availablePorts){
            server = new Server(P);
            try {
                server.start();
                port = P;
                if(BCLog.on())
                    BCLog.d("StreamDownloaderService successfully started up on port " + P);
                return;
            } catch (IOException ioe) {
                if(BCLog.on())
                    BCLog.e("StreamDownloaderService failed during initialization (IOException) on port " + P, ioe);
                lastSeenError = ioe;
                server.stop();
                server = null;
            } catch(Exception e) {
                if(BCLog.on())
                    BCLog.e("StreamDownloaderService failed during initialization (unknown Exception) on port " + P, e);
                lastSeenError = e;
                server.stop();
                server = null;
            }
        }

        // IF we got here, something went very wrong.  We ran out of ports to try.
        error = lastSeenError;
        if(BCLog.on())
            BCLog.e("StreamDownloaderService failed during initialization (ports exhausted); setting error to stop service: ", error);
    }

    @Override
    public void onDestroy() {
        // Only the HTTP server is stopped here; entries in activeDownloads and their downloaders
        // are left untouched.
        if(server != null) {
            server.stop();
            server = null;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new Binder wrapping this service is returned for each bind; clients call instance() on
        // it to reach the service directly.
        return new Binder(this);
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for later binds, which does nothing here.
        return true;
    }


    /**
     * Returns a proxy URL, or null if startup failed or no port was bound. A second call for the
     * same track reuses the existing entry and ignores its new metadataSource and outputFile. A
     * new ActiveDownload opens outputFile for writing at once, truncating it; an open failure is
     * not reported here, and that download's bytes are then dropped.
     */
    public String download(long trackID, AudioCache.MetadataSource metadataSource, File outputFile) {

        // If the service did not successfully startup, calling download shouldn't remove the error or resurrect the service.
        if(error != null) {
            if(BCLog.on())
                BCLog.e("StreamDownloaderService failed during initialization.  Not doing downloads.", error);
            return null;
        }

        Long longID = new Long(trackID);
        ActiveDownload dl = activeDownloads.get(longID);
        if(dl == null){
            if(BCLog.on())
                BCLog.i("Creating StreamDownloader for track " + trackID + " to file " + outputFile.getPath());

            StreamDownloader d = new StreamDownloader(trackID, metadataSource, 0, this);
            dl = new ActiveDownload(trackID, d, outputFile);
            // The service subscribes before the entry is put into the map; a handler that cannot
            // find the entry logs a warning and ignores the event.
            d.observable.addObserver(this);
            activeDownloads.put(longID, dl);
        } else {
            if(BCLog.on())
                BCLog.i("Found existing StreamDownloader for track " + trackID);
        }

        String proxyURL = proxyURL(trackID);

        return proxyURL;
    }

    private String proxyURL(long trackID) {
        if(port == null)
            return null;
        else
            return "http://localhost:"+port+"/?id="+trackID+"&token="+accessToken;
    }

    public void enableHQ(boolean doIt) {
        this.enableHQ = doIt;
    }

    public boolean enableHQ() {
        return enableHQ;
    }

    /**
     * Are any downloads in progress right now?
     */
    public boolean isBusy() {

        // A new entry counts as busy, because its stopped flag starts false until something
        // suspends it.
        boolean busy = false;
        for(ActiveDownload dl : activeDownloads.values()) {
            if(!dl.isStopped()) {
                busy = true;
                break;
            }
        }
        return busy;
    }

    /**
     * We only want one active download at a time.  This method will resume one 'stopped' download,
     * if there isn't already an active download.
     */
    public void lookForResumables() {

        // Resumes at most one download, and only if every entry is stopped. With entries A
        // (stopped) and B (stopped), one of them is resumed; with A stopped and B running, nothing
        // changes; an empty map does nothing.
        ActiveDownload resumableD = null;

        for(ActiveDownload dl : activeDownloads.values()) {
            if(dl.isStopped()) {
                // Only the first stopped entry seen is kept, and ConcurrentHashMap defines no
                // iteration order, so which stopped download resumes is not fixed.
                if(resumableD == null)
                    resumableD = dl;
            } else {
				/* Not stopped; meaning, it's an active download.  Let it finish. */
                if(BCLog.on())
                    BCLog.d("lookForResumables found an active download");
                return;
            }
        }

		/* If we got this far, it must mean there is at least one stopped download, resume it! */
        if(resumableD != null) {
            if(BCLog.on())
                BCLog.d("lookForResumables resuming a download");
            resumableD.resume();
        }
    }

    public void stopAllDownloads() {
        for(ActiveDownload dl : activeDownloads.values()) {
            // Unsubscribing the service first keeps the FAILED notification below from reaching
            // onFailed, which would remove the entry and call lookForResumables in the middle of
            // this loop.
            dl.downloader.observable.deleteObserver(this);
            // cancel() suspends the downloader and closes the cache file before the writer threads
            // are woken.
            dl.cancel();
            // The cancelled downloader sends no more events, so its response writers are told here.
            dl.downloader.observable.notifyObservers(new ObserverEvent(EVENT_DOWNLOAD_FAILED, dl.downloader));

            // Service listeners get a failed event for every cancelled track, just as if the
            // download had failed.
            fireFailedEvent(dl.trackID);
        }

        activeDownloads.clear();
    }


    // -------------------------------------------------
    // Download event handlers
    // -------------------------------------------------

    private void onProgress(ObserverEvent ev) {
        // Each progress event carries the current content length and one chunk that starts at
        // dataOffset. For dataOffset 32768 and length 16384, the chunk is appended to the cache
        // file and listeners get loadedBytes 49152.
        StreamDownloader tgt = (StreamDownloader)ev.target();
        long trackID = tgt.trackID();
        ActiveDownload dl = activeDownloads.get(trackID);
        if(dl == null) {
            if(BCLog.on())
                BCLog.w("Got a progress event for a download that is not active.  TrackID = " + trackID);
            return;
        }

        long contentLength = ev.getLong("contentLength");
        dl.setContentLength(contentLength);

        long dataOffset = ev.getLong("dataOffset");
        byte[] buf = (byte[])ev.get("buffer");
        int bufferOffset = ev.getInt("bufferOffset");
        int length = ev.getInt("length");
        dl.writeBytes(dataOffset, buf, bufferOffset, length);

        // Notify others of the progress:
        fireProgressEvent(trackID, contentLength, dataOffset + length);
    }

    /**
     * The entry is removed before lookForResumables runs. A finished download still has stopped ==
     * false, so leaving it in the map would make lookForResumables treat it as running and resume
     * nothing.
     */
    private void onCompleted(ObserverEvent ev) {
        StreamDownloader tgt = (StreamDownloader)ev.target();
        long trackID = tgt.trackID();
        ActiveDownload dl = activeDownloads.get(trackID);
        if(dl == null) {
            if(BCLog.on())
                BCLog.w("Got a completed event for a download that is not active.  TrackID = " + trackID);
            return;
        }

        tgt.observable.deleteObserver(this);
        activeDownloads.remove(trackID);
        // completed() computes the rate before closing the file, so dl.downloadRate() below
        // already holds the result.
        dl.completed();

        // Notify others:
        fireCompletedEvent(trackID, tgt.contentLength(), dl.downloadRate(), tgt.isHQ());

        // What to do next?
        lookForResumables();
    }

    /**
     * Follows the same order as onCompleted: unsubscribe, remove the entry, close the file,
     * notify, then resume a stopped download.
     */
    private void onFailed(ObserverEvent ev) {
        StreamDownloader tgt = (StreamDownloader)ev.target();
        long trackID = tgt.trackID();
        ActiveDownload dl = activeDownloads.get(trackID);
        if(dl == null) {
            if(BCLog.on())
                BCLog.w("Got a failed event for a download that is not active.  TrackID = " + trackID);
            return;
        }

        tgt.observable.deleteObserver(this);
        activeDownloads.remove(trackID);
        dl.error();

        // Notify others:
        fireFailedEvent(trackID);

        // What to do next?
        lookForResumables();
    }

    /**
     * Handled like a failure, but listeners receive the no-stream event type instead of failed.
     */
    private void onNoStream(ObserverEvent ev) {
        StreamDownloader tgt = (StreamDownloader)ev.target();
        long trackID = tgt.trackID();
        ActiveDownload dl = activeDownloads.get(trackID);
        if(dl == null) {
            if(BCLog.on())
                BCLog.w("Got a noStream event for a download that is not active.  TrackID = " + trackID);
            return;
        }

        tgt.observable.deleteObserver(this);
        activeDownloads.remove(trackID);
        dl.error();

        // Notify others:
        fireNoStreamEvent(trackID);

        // What to do next?
        lookForResumables();
    }


    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof ObserverEvent) {
            ObserverEvent ev = (ObserverEvent)data;
            String type = ev.type();

            if(type == EVENT_DOWNLOAD_COMPLETED) {
                onCompleted(ev);
            } else if(type == EVENT_DOWNLOAD_NO_STREAM) {
                onNoStream(ev);
            } else if(type == EVENT_DOWNLOAD_FAILED) {
                onFailed(ev);
            } else if(type == EVENT_DOWNLOAD_PROGRESS) {
                onProgress(ev);
            }
        }
    }


    /**
     * totalBytes is whatever the downloader reported; the HTTP writer treats a negative length as
     * not yet known.
     */
    private void fireProgressEvent(long trackID, long totalBytes, long loadedBytes) {
        ObserverEvent oe = new ObserverEvent(EVENT_DOWNLOAD_PROGRESS, this);
        oe.setLong("trackID", trackID);
        oe.setLong("totalBytes", totalBytes);
        oe.setLong("loadedBytes", loadedBytes);
        observable.notifyObservers(oe);
    }

    /**
     * rateKBPerSec stays 0 when the cache file had a write error, because completed() skips the
     * rate calculation then. isHQ travels as an int, 1 or 0.
     */
    private void fireCompletedEvent(long trackID, long contentLength, double rate, boolean isHQ) {
        ObserverEvent oe = new ObserverEvent(EVENT_DOWNLOAD_COMPLETED, this);
        oe.setLong("trackID", trackID);
        oe.setLong("contentLength", contentLength);
        oe.setDouble("rateKBPerSec", rate);
        oe.setInt("isHQ", isHQ ? 1 : 0);
        observable.notifyObservers(oe);
    }

    private void fireFailedEvent(long trackID) {
        ObserverEvent oe = new ObserverEvent(EVENT_DOWNLOAD_FAILED, this);
        oe.setLong("trackID", trackID);
        observable.notifyObservers(oe);
    }

    private void fireNoStreamEvent(long trackID) {
        ObserverEvent oe = new ObserverEvent(EVENT_DOWNLOAD_NO_STREAM, this);
        oe.setLong("trackID", trackID);
        observable.notifyObservers(oe);
    }


    // ===========================================================================
    // Private classes
    // ===========================================================================


    private class ActiveDownload {

        /**
         * Pairs one downloader with the cache file its bytes are written to, plus a stopped flag
         * that suspend and resume use so that each real state change reaches the downloader once.
         */
        private long trackID;
        private StreamDownloader downloader;
        private File cacheFile;
        private OutputStream outputStream;
        /**
         * Holds the failure from opening or writing the cache file; once set, writeBytes drops all
         * later data and completed() skips the rate.
         */
        private Throwable err;
        /**
         * -1 means the length is unknown; serve() reads the length from the downloader rather than
         * from this field.
         */
        private long contentLength = -1;
        /**
         * Counts the bytes actually written; it is the offset the next chunk is expected at and
         * the byte total for the download rate.
         */
        private long outputStreamPos = 0;

        private Date startDate = new Date();
        private double downloadRate = 0;

        /**
         * Starts false, so a fresh download counts as running; changes happen under stoppedLock in
         * suspend and resume.
         */
        private Boolean stopped = false;
        private final Object stoppedLock = new Object();

        public ActiveDownload(long trackID, StreamDownloader downloader, File cacheFile) {
            this.cacheFile = cacheFile;
            this.trackID = trackID;
            this.downloader = downloader;

            try {
                // FileOutputStream truncates an existing file, so the cache always starts empty
                // for a new entry.
                outputStream = new FileOutputStream(cacheFile);
            } catch (IOException e) {
                if(BCLog.on())
                    BCLog.e("Failed to open outputStream for cacheFile");
                err = e;
            }
        }

        public void setContentLength(long contentLength)  {
            this.contentLength = contentLength;
        }

        /**
         * Chunks are assumed to arrive in order. A mismatched offset is only logged, and the bytes
         * are still appended at the current end: with 1000 bytes written and fileOffset 2000, they
         * land at position 1000.
         */
        public void writeBytes(long fileOffset, byte[] buf, int bufOffset, int length) {

            if(err == null) {

                if(fileOffset != outputStreamPos)
                    if(BCLog.on())
                        BCLog.e("writing bytes to ActiveDownload, requested fileOffset is not same as current file pos.  Should never happen!");

                try {
                    outputStream.write(buf, bufOffset, length);
                    outputStreamPos += length;
                } catch (IOException e) {
                    if(BCLog.on())
                        BCLog.e("Error writing data to cacheFile in ActiveDownload", e);

                    // After a write failure the stream is closed and err is set, so every later
                    // chunk for this download is skipped.
                    err = e;
                    error();
                }
            }
        }

        /**
         * Nulling the stream makes repeat calls harmless, since a second close finds nothing to
         * close.
         */
        private void safeClose() {
            try {
                if(outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                if(BCLog.on())
                    BCLog.e("Error closing outputStream for stream cacheFile", e);
            }

            outputStream = null;
        }

        public void completed() {
            if(err == null) {
                calcDownloadRate();
                safeClose();
            }
        }

        public double downloadRate() {
            return downloadRate;
        }

        /**
         * Bytes times 1000 over elapsed milliseconds gives bytes per second, and dividing by 1024
         * gives KB/s. For example, 2,097,152 bytes in 4000 ms gives 524,288 B/s, which is 512
         * KB/s.
         */
        private void calcDownloadRate() {
            Date endDate = new Date();
            if(startDate != null)
                downloadRate = ((outputStreamPos * 1000.0)  / ((endDate.getTime() - startDate.getTime()))) / 1024.0;
            else
                downloadRate = 0;
        }

        /**
         * Only closes the cache file; err is left unchanged.
         */
        public void error() {
            safeClose();
        }

        public void cancel() {
            // The downloader is suspended before the file is closed, so it is asked to stop
            // producing before its output stream goes away.
            suspend();
            safeClose();
        }

        /**
         * The flag changes under the lock, but the downloader is called outside it, and only on a
         * real change from running to stopped, so repeated suspend calls reach the downloader
         * once.
         */
        public void suspend() {
            boolean listenerNotify = false;
            synchronized(stoppedLock) {
                if(!stopped)
                    listenerNotify = true;
                stopped = true;
            }

            if(listenerNotify)
                downloader.suspend();
        }

        /**
         * Mirrors suspend: the downloader is resumed only when the flag actually goes from stopped
         * to running.
         */
        public void resume() {
            boolean listenerNotify = false;
            synchronized(stoppedLock) {
                if(stopped)
                    listenerNotify = true;
                stopped = false;
            }

            if(listenerNotify)
                downloader.resume();
        }

        public boolean isStopped() {
            return stopped;
        }
    }

    /**
     * A NanoHTTPD temp file in the given directory, whose output stream is opened when it is
     * created; open() returns that same stream each time.
     */
    private class TempFile implements NanoHTTPD.TempFile {
        private File file;
        private OutputStream fstream;

        public TempFile(String tempdir) throws IOException {
            file = File.createTempFile("NanoHTTPD-", "", new File(tempdir));
            fstream = new FileOutputStream(file);
        }

        public OutputStream open() throws Exception {
            return fstream;
        }

        public void delete() throws Exception {
            // A close failure is ignored so the file is still deleted.
            if(fstream != null)
                try { fstream.close(); } catch(IOException e) { /* go ahead and try to delete the file anyway */}
            file.delete();
        }

        public String getName() {
            return file.getAbsolutePath();
        }
    }

    public class TempFileManager implements NanoHTTPD.TempFileManager {
        private final String tmpdir;
        private final List<TempFile> tempFiles;

        public TempFileManager() {
            // Temp files go into the app's cache directory, which is read from the service when
            // the manager is built.
            tmpdir = StreamDownloaderService.this.getCacheDir().getAbsolutePath();
            tempFiles = new ArrayList<TempFile>();
        }

        public NanoHTTPD.TempFile createTempFile(String filenameHint)  throws Exception {
            TempFile tempFile = new TempFile(tmpdir);
            tempFiles.add(tempFile);
            return tempFile;
        }

        /**
         * Deletes every file this manager created, ignoring failures, then forgets them.
         */
        public void clear() {
            for( TempFile file : tempFiles ) {
                try {
                    file.delete();
                } catch ( Exception ignored ) {
                }
            }
            tempFiles.clear();
        }

    }


    private class MyTempFileManagerFactory implements NanoHTTPD.TempFileManagerFactory {
        /**
         * A new manager is returned on every call, so managers share no file list.
         */
        public NanoHTTPD.TempFileManager create() {
            return new StreamDownloaderService.TempFileManager();
        }
    }

    private class Server extends NanoHTTPD {

        public Server(int portNum) {
            // Binding to "localhost" keeps the server on the loopback interface.
            super("localhost", portNum);
            setTempFileManagerFactory(new MyTempFileManagerFactory());
        }

        @Override
        public NanoHTTPD.Response serve(
                String uri,
                NanoHTTPD.Method method,
                Map<String, String> headers,
                Map<String, String> parms,
                Map<String, String> files) {
            // The id parameter is the track id from the proxy URL and is the key into
            // activeDownloads.
            final Long key = Long.parseLong(parms.get("id"));
            NanoHTTPD.Response res;

            if(BCLog.on())
                BCLog.i("Incoming HTTP request for stream id=" + key);

            // Check for a Range: request header!
            int headerStartOffset = 0;
            // NanoHTTPD stores header names in lower case, hence the lookup by "range".
            String rangeHeader = headers.get("range");
            if(rangeHeader != null) {

                // Only the range start is used and the end is ignored. "bytes=1000-" and
                // "bytes=1000-1999" both start at 1000, "bytes=-500" has an empty start and serves
                // from 0, and a header that does not match leaves the start at 0.
                Pattern r = Pattern.compile ("bytes=([0-9]*)-([0-9]*)");
                Matcher m = r.matcher (rangeHeader);

                if (m.matches ()) {

                    String rangeStartStr = m.group (1);
                    m.group (2);

                    if (!rangeStartStr.equals("")){
                        headerStartOffset = Integer.parseInt(rangeStartStr);
                    }

                }
            }
            final int startOffset = headerStartOffset;

            // A wrong or missing token gives the same 404 as an unknown track id.
            final ActiveDownload dl = accessToken.equals(parms.get("token")) ? activeDownloads.get(key) : null;

            if(dl == null) {
                res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
            } else {
                // We only allow one download in progress at a time:
                // suspend all OTHER active downloads and resume the requested one.
                for(ActiveDownload ad : activeDownloads.values()) {
                    // ActiveDownload does not override equals, so this is an identity test against
                    // the requested entry.
                    if(!ad.equals(dl))
                        ad.suspend();
                    else
                        ad.resume();
                }

                try {
                    // The writer thread writes into the pipe's sink and NanoHTTPD reads the source
                    // as the response body. A full pipe blocks the writer until the client reads
                    // more.
                    final Pipe pipe = Pipe.open();
                    pipe.sink();
                    final InputStream pin = Channels.newInputStream(pipe.source());
                    final OutputStream pipeWriter = Channels.newOutputStream(pipe.sink());
                    final FileMonitor fileMonitor = new FileMonitor();
                    // This reads the same cache file that writeBytes is appending to, trailing
                    // behind the download; a missing file becomes a 404 with "cache error".
                    final FileInputStream fis = new FileInputStream(dl.cacheFile);
                    // Every downloader event, of any type, wakes the writer thread waiting on
                    // fileMonitor. The observable holds it weakly, so the writer thread keeps it.
                    final Observer writerWaker = new Observer() {
                        public void update(Observable target, Object _ev) {
                            ObserverEvent ev = ObserverEvent.cast(_ev);
                            if(ev != null) {
                                // If there was progress, make sure we pull the details values before we notify:
                                if(ev.type() == StreamDownloaderService.EVENT_DOWNLOAD_PROGRESS) {
                                    Integer rangeStart = ev.getInt("rangeStart");
                                    Long dataOffset =  ev.getLong("dataOffset");
                                    Integer length =  ev.getInt("length");
                                }

                                // All download progress uses wait/notify
                                synchronized(fileMonitor) {
                                    // pending records that an event arrived even when no thread
                                    // was waiting, so an event that lands between the writer's
                                    // available() check and its wait is not lost.
                                    fileMonitor.lastEventType = ev.type();
                                    fileMonitor.pending = true;
                                    fileMonitor.notifyAll();
                                }
                            }
                        }
                    };
                    // Subscribing before the writer thread starts means events sent while it
                    // starts up still set pending.
                    dl.downloader.observable.addObserver(writerWaker);


                    // Create the background thread that writes to the pipe stream.
                    // This thread is responsible for draining from our local cache file.
                    new Thread(new Runnable() {

                        // Streams the cache file from startOffset until the expected byte count is
                        // reached, the download completes with nothing left to read, a failure or
                        // no-stream event arrives, or an I/O error occurs.
                        public void run() {
                            int written = 0;
                            // targetLength is recomputed after each read, because the content
                            // length may only become known after the request started.
                            long targetLength = dl.downloader.contentLength() - startOffset;
                            int BUFFER_SIZE = 16384;
                            byte[] buff = new byte[BUFFER_SIZE];

                            try {
                                if(startOffset > 0 ) {
                                    fis.skip(startOffset);
                                }

                                while(true) {

                                    // For a FileInputStream, available() counts the bytes between
                                    // the read position and the file's current end, so bytes just
                                    // appended by writeBytes show up here.
                                    if(fis.available() > 0) {
                                        // read as much as there is to read,  but no more then buff.length
                                        int read = fis.read(buff, 0, BUFFER_SIZE);
                                        pipeWriter.write(buff, 0, read);
                                        written += read;
                                        long contentLength = dl.downloader.contentLength();
                                        targetLength = contentLength - startOffset;

                                        // With contentLength 10,000 and startOffset 4,000 the
                                        // target is 6,000, so reads of 4,000 and then 2,000 bytes
                                        // end the loop.
                                        if(contentLength >= 0 && written >= targetLength) {
                                            if(BCLog.on())
                                                BCLog.i("HTTP Response writer wrote entire file.");
                                            break;
                                        }
                                    } else if(fileMonitor.lastEventType == StreamDownloaderService.EVENT_DOWNLOAD_COMPLETED) {
                                        // With the length unknown, completion with nothing left
                                        // to read ends the response.
                                        break;
                                    } else {
                                        try {
                                            synchronized(fileMonitor) {
                                                // The wait has no timeout, so the thread sleeps
                                                // until the next downloader event of any type.
                                                if(!fileMonitor.pending)
                                                    fileMonitor.wait();
                                                fileMonitor.pending = false;
                                            }

                                            // Only a failed or no-stream event ends the loop here.
                                            // Other event types simply lead to another read attempt.
                                            if(fileMonitor.lastEventType == StreamDownloaderService.EVENT_DOWNLOAD_FAILED
                                                    || fileMonitor.lastEventType == StreamDownloaderService.EVENT_DOWNLOAD_NO_STREAM) {
                                                if(BCLog.on())
                                                    BCLog.i("HTTP Response writer thread aborting");
                                                break;
                                            }
                                        } catch(InterruptedException e) {
                                            if(BCLog.on()) BCLog.e("IO loop for writer end of HTTP response interrupted.  Bailing!");
                                            break;
                                        }
                                    }


                                }
                            } catch(IOException e) {
                                // Pipe write errors also end up here, for example when the read
                                // end has been closed.
                                if(BCLog.on()) BCLog.i("IO exception while writing local stream");
                            } finally {
                                // Closing the sink gives the response stream its end-of-file,
                                // which ends the chunked body; unsubscribing stops further
                                // wake-ups for this request.
                                dl.downloader.observable.deleteObserver(writerWaker);
                                try {
                                    pipeWriter.close();
                                } catch(IOException f) {
                                    if(BCLog.on()) BCLog.w("Failed to close output stream for HTTP response writer");
                                }
                                try {
                                    fis.close();
                                } catch(IOException f) {
                                    if(BCLog.on()) BCLog.w("Failed to close cache file input stream for HTTP response writer");
                                }
                            }
                        }
                    }).start();

                    // The body is chunked, and length headers are added only when the length is
                    // already known at request time.
                    res = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "audio/mpeg", pin);
                    long contentLength = dl.downloader.contentLength();
                    if(contentLength >= 0) {
                        if(startOffset > 0 ) {
                            // For contentLength 10,000 and startOffset 4,000 the response is 206
                            // with Content-Length 6000 and Content-Range "bytes 4000-9999/10000".
                            res.setStatus(NanoHTTPD.Response.Status.PARTIAL_CONTENT);
                            res.addHeader("Content-Length", String.valueOf(contentLength - startOffset));
                            res.addHeader("Content-Range", String.format("bytes %d-%d/%d", startOffset, contentLength - 1, contentLength));

                            if(BCLog.on())
                                BCLog.d("Added Content-Length: "+ (contentLength - startOffset));
                            if(BCLog.on())
                                BCLog.d("Added Content-Range: "+String.format("bytes %d-%d/%d", startOffset, contentLength - 1, contentLength));

                        } else {
                            // startOffset is 0 in this branch, so this is the full content length.
                            res.addHeader("Content-Length", String.valueOf(contentLength-startOffset));
                            if(BCLog.on())
                                BCLog.d("Added Content-Length of " + contentLength);
                        }
                    }

                } catch(FileNotFoundException e) {
                    res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "cache error");
                } catch(IOException e) {
                    // Any other I/O error while setting up the pipe or file gives a 500 instead.
                    res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "cache error");
                }
            }

            return res;
        }

        // Helper private class for notifying between the write-end
        // of the NanoHTTPD Response's inputstream thread
        // and the StreamDownloader notifications.
        private class FileMonitor {
            /**
             * lastEventType is written under the monitor's lock by the observer; the writer thread
             * also reads it outside the lock between reads. pending is set with each event and
             * cleared by the writer after waiting.
             */
            public String lastEventType = null;
            public boolean pending = false;

            public FileMonitor() {}
        }
    }

    // Gives bound clients direct access to the service instance.
    public class Binder extends android.os.Binder {

        /**
         * The service instance this binder exposes through instance().
         */
        private StreamDownloaderService that;

        public Binder(StreamDownloaderService that) {
            this.that = that;
        }

        public StreamDownloaderService instance() {
            return that;
        }
    }
}
