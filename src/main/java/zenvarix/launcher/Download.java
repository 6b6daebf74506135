/*
 * Downloads one URL on a background thread into a ".part" file in a chosen folder, resuming after
 * any bytes already there with an HTTP Range request. It can then check an MD5 sum fetched from
 * the same path plus ".md5", and it renames the part file to its final name. The volatile status
 * is both the state that observers read and the flag the copy loop polls, so pause and cancel
 * called from other threads stop the loop after its current read. Each state change notifies the
 * registered observers. Call checkIncomplete before start to pick up an earlier partial file; the
 * lock makes a resumed thread wait until the previous run has returned.
 */
package zenvarix.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

import zenvarix.Platform;
import zenvarix.util.FileUtil;

public class Download extends Observable implements Runnable
{
    /**
     * Largest single read in bytes (1 MiB); verify maps the file in regions of 64 times this, 64
     * MiB.
     */
    private static final int MAX_BUFFER_SIZE = 1048576;

    public enum Status
    {
        DOWNLOADING, PAUSED, COMPLETE, CANCELLED, ERROR, STALLED, VERIFIED, WAITING
    };

    private String title;
    protected URL url;
    private long size;
    private long downloaded;
    private float datarate;
    /**
     * Volatile because pause, resume and cancel write it on caller threads while run reads it on
     * each loop pass.
     */
    private volatile Status status;
    private String statusMessage = "";
    private File downloadFolder;
    private boolean verifyWanted = false;
    // one thread downloads at a time: a resume waits for the paused thread to leave run()
    private final ReentrantLock running = new ReentrantLock();

    public Download(String title, File folder, URL url, boolean shouldMD5)
    {
        this.title = title;
        this.downloadFolder = folder;
        this.url = url;
        // -1 marks the total as unknown; run sets it once from the first response, so a resumed
        // run keeps the original total.
        this.size = -1;
        this.downloaded = 0;
        this.status = Status.WAITING;
        this.verifyWanted = shouldMD5;
    }

    public String getUrl()
    {
        return url.toString();
    }

    public String getTitle()
    {
        return title;
    }

    public long getSize()
    {
        return size;
    }

    public long getDownloaded()
    {
        return downloaded;
    }

    public float getProgress()
    {
        // Percentage of the total, e.g. 512 of 2048 bytes gives 25.
        return (float) downloaded / size * 100f;
    }

    public float getDatarate()
    {
        return datarate;
    }

    public float getTimeRemaining()
    {
        // Seconds left at the averaged rate, e.g. 3,000,000 bytes remaining at 1,000,000 bytes per
        // second gives 3.
        return (size - downloaded) / datarate;
    }

    public String getProgressString()
    {
        switch (status)
        {
        case DOWNLOADING:
            return "Downloading " + title;
        case CANCELLED:
            return "Cancelled " + title;
        case PAUSED:
            return "Paused " + title;
        case STALLED:
            return "Stalled " + title;
        case ERROR:
            return "Failed to download " + title;
        case COMPLETE:
            return "Download " + title + " finished";
        case VERIFIED:
            return "Download " + title + " finished";
        case WAITING:
            return "Download " + title + " queued";
        }

        return "Failed to download " + title;
    }

    /**
     * Resuming relies on this: the length of an existing ".part" file becomes the Range start of
     * the next run, so it must be called before start.
     */
    public void checkIncomplete()
    {
        File existing = this.getTmpFile();
        if(existing.exists())
        {
            downloaded = existing.length();
        }
    }

    public Status getStatus()
    {
        return status;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * Only sets the status; the copy loop exits after its current read, the part file and byte
     * count stay, and resume continues from there.
     */
    public void pause()
    {
        status = Status.PAUSED;
        stateChanged();
    }

    public void resume()
    {
        // Set before the new thread starts so observers see the change at once; the thread's run
        // blocks on the lock until any earlier run has unlocked.
        status = Status.DOWNLOADING;
        stateChanged();
        start();
    }

    public void cancel()
    {
        status = Status.CANCELLED;
        stateChanged();
    }

    private void error(String msg)
    {
        Platform.log.printf("Error downloading %s: %s\n", url, msg);
        status = Status.ERROR;
        statusMessage = msg;
        stateChanged();
    }

    public void start()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    public File getFile()
    {
        // The final name is the last path segment, e.g. path /files/pack.zip gives pack.zip inside
        // the download folder; getTmpFile adds ".part" to the same name.
        String fileName = url.getPath();
        return new File(downloadFolder, fileName
                .substring(fileName.lastIndexOf('/') + 1));
    }

    protected File getTmpFile()
    {
        String fileName = url.getPath();
        return new File(downloadFolder, fileName.substring(fileName
                .lastIndexOf('/') + 1) + ".part");
    }

    @Override
    public void run()
    {
        // Held for the whole run; the early return below unlocks by itself because it sits outside
        // the try, while every later return is covered by the finally block.
        running.lock();
        status = Status.DOWNLOADING;

        // An existing final file counts as done, and no request is made.
        if (getFile().exists())
        {
            status = Status.COMPLETE;
            stateChanged();
            running.unlock();
            return;
        }

        RandomAccessFile file = null;
        InputStream stream = null;

        Platform.log.printf("Downloading %s\n", url);

        try
        {
            // Open connection to URL.
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();

            // Specify what portion of the file to download.

            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");

            // Connect to server.
            connection.connect();

            // 416 means the requested start lies at or past the end of the resource, so the bytes
            // already on disk are taken as the whole file.
            if (connection.getResponseCode() == 416)
            {
                completeDownload();
                return;
            }

            // Make sure response code is in the 200 range.
            if (connection.getResponseCode() / 100 != 2)
            {
                error(connection.getResponseMessage());
                return;
            }

            // A server that ignores the Range sends the whole file: write it from the start.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                downloaded = 0;
            }

            // Check for valid content length.
            int contentLength = connection.getContentLength();
            // For a 206 reply this is the remaining byte count; zero and -1 (length not sent) both
            // stop the download.
            if (contentLength < 1)
            {
                error("Invalid content length!");
                return;
            }

            /*
             * Set the size for this download if it hasn't been already set.
             */
            if (size == -1)
            {
                // E.g. 300 bytes already on disk and a content length of 700 give a total of 1000.
                size = downloaded + contentLength;
                stateChanged();
            }

            // Open file and seek to the end of it.
            file = new RandomAccessFile(getTmpFile(), "rw");
            // Continues writing after the resumed bytes; after a 200 reply downloaded is 0, so the
            // file is rewritten from the start.
            file.seek(downloaded);

            int chunkSize = 0;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];

            stream = connection.getInputStream();

            // The rate-window counters start fresh for each run, so a resume does not average in
            // old timings.
            bytes = 0;
            dbytes0 = 0;
            dbytes1 = 0;
            dt0 = 0;
            dt1 = 0;

            while (status == Status.DOWNLOADING)
            {
                // Stops at the known total even if the server would send more.
                if (downloaded >= size)
                    break;

                // A byte count of zero means a new rate window is starting, so its start time is
                // taken here.
                if (bytes == 0)
                    t0 = System.nanoTime();

                /*
                 * Size buffer according to how much of the file is left to
                 * download.
                 */
                if (size - downloaded > MAX_BUFFER_SIZE)
                {
                    chunkSize = MAX_BUFFER_SIZE;
                }
                else
                {
                    // The cast cannot overflow because this branch runs only when less than one
                    // buffer is left.
                    chunkSize = (int) (size - downloaded);
                }

                // Read from server into buffer.
                int read = stream.read(buffer, 0, chunkSize);
                if (read == -1)
                    break;

                // Write buffer to file.
                file.write(buffer, 0, read);
                downloaded += read;
                bytes += read;

                long t1 = System.nanoTime();

                // A window closes after more than one second or at the last byte. The rate
                // averages it with the two windows before it, e.g. 2,000,000 bytes in 1.2 s plus
                // 1,500,000 in 1.0 s plus 1,000,000 in 1.0 s gives 4,500,000 / 3.2, about
                // 1,406,250 bytes per second. The shifts then drop the oldest window.
                if (t1 - t0 > 1e9 || downloaded == size)
                {
                    float dt = (t1 - t0) / 1e9f;
                    datarate = (bytes + dbytes0 + dbytes1) / (dt + dt0 + dt1);

                    dbytes1 = dbytes0;
                    dbytes0 = bytes;
                    bytes = 0;

                    dt1 = dt0;
                    dt0 = dt;

                    stateChanged();
                }
            }

            /*
             * Change status to complete if this point was reached because
             * downloading has finished.
             */
            if (status == Status.DOWNLOADING)
            {
                // Reached when the stream ended early; a paused or cancelled download skips this
                // block and keeps its part file.
                if (downloaded != size)
                {
                    error("Failed to download entire file");
                    return;
                }

                // Closed before completing so that verification and rename see every byte; any
                // exception from the later close in finally is ignored.
                file.close();
                completeDownload();
            }
        }
        catch (SocketTimeoutException x)
        {
            // A read timeout marks the download stalled rather than failed; the byte count is
            // kept, so resume picks up from it.
            status = Status.STALLED;
            stateChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace(Platform.log);
            error(e.getMessage());
        }
        finally
        {
            // Close file.
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch (Exception e)
                {
                }
            }

            // Close connection to server.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
            // Released last, so a waiting resumed thread starts only once the file and stream are
            // closed.
            running.unlock();
        }
    }

    /**
     * verify leaves the status COMPLETE or ERROR; only COMPLETE moves the part file to its final
     * name.
     */
    private void completeDownload()
    {
        if (this.verifyWanted)
            verify();
        else
        {
            status = Status.COMPLETE;
            stateChanged();
        }

        if (status == Status.COMPLETE && !getTmpFile().renameTo(getFile()))
        {
            error("Could not rename " + getTmpFile() + " to " + getFile().getName());
        }
    }

    public void verify()
    {
        try
        {
            // The sum comes from the same host with ".md5" added to the path, e.g. /files/pack.zip
            // becomes /files/pack.zip.md5.
            URL md5url = new URL(url, url.getPath() + ".md5");
            HttpURLConnection md5connection = (HttpURLConnection) md5url
                    .openConnection();
            BufferedInputStream md5in = new BufferedInputStream(
                    md5connection.getInputStream());
            String md5official = FileUtil.readFullyAsString(md5in).trim();
            // A sum file may hold the sum followed by a file name; only the text before the first
            // space is kept.
            int space = md5official.indexOf(' ');
            if (space > 0)
                md5official = md5official.substring(0, space);

            MessageDigest digester = MessageDigest.getInstance("MD5");
            FileInputStream fileIn = new FileInputStream(getTmpFile());
            int start = 0;
            int end = 0;
            try
            {
            // Mapping does not move the stream's position, so available() stays equal to the file
            // length and serves as the loop bound.
            while (start < fileIn.available())
            {
                end = Math.min(start + MAX_BUFFER_SIZE * 64, fileIn
                        .available());
                MappedByteBuffer mbb = fileIn.getChannel().map(
                        FileChannel.MapMode.READ_ONLY, start, end - start);
                digester.update(mbb);
                start = end;
            }
            }
            finally
            {
                fileIn.close();
            }
            // repr gives lowercase hex and the comparison ignores case, so a sum file written in
            // uppercase still matches.
            String md5actual = repr(digester.digest());

            if (md5actual.equalsIgnoreCase(md5official))
            {
                status = Status.COMPLETE;
            }
            else
            {
                Platform.log.printf("MD5 checksum for %s failed!\n", url);
                Platform.log.printf("    official: %s\n", md5official);
                Platform.log.printf("    actual  : %s\n", md5actual);

                status = Status.ERROR;
                statusMessage = "Verification failed! Restart to retry";
                // The mismatched part file is removed, or scheduled for removal at exit if
                // deletion fails, so its bytes are not resumed later.
                if (!this.getTmpFile().delete())
                    getTmpFile().deleteOnExit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(Platform.log);
            status = Status.ERROR;
            statusMessage = "Verification failed! Restart to retry";
        }

        // Observers are told once, whichever branch ran.
        stateChanged();
    }

    private String repr(byte[] bytes)
    {
        StringBuilder s = new StringBuilder();
        for (byte b: bytes)
        {
            // Masking with 0xff keeps negative bytes from sign-extending, e.g. (byte) 0xA0 prints
            // as "a0".
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    private void stateChanged()
    {
        // Without setChanged, notifyObservers does nothing; observers run on whichever thread
        // changed the state.
        setChanged();
        notifyObservers();
    }

    /**
     * Start time in nanoseconds and byte count of the current rate window; dbytes0/dt0 and
     * dbytes1/dt1 hold the two windows before it.
     */
    long t0 = 0;
    long bytes = 0;

    private long dbytes0;
    private long dbytes1;
    private float dt0;
    private float dt1;
}
