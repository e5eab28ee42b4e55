/*
 * Turns bitmaps into an MP4 named record_<sessionId>.mp4 in the cache directory and sends it with
 * a JSON summary to the collector. Calls go startRecording, addFrame per frame, then
 * stopRecording; the selector field is the on switch, set only after the encoder starts and
 * cleared first in stopRecording, so addFrame is a no-op outside that window. Counters and
 * selector are shared under the object's monitor, while encoder stop and upload run on
 * stopExecutor.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;

import app.socket.MessageType;
import app.socket.Response;
import app.socket.ResultCode;
import app.socket.SocketClient;
import app.touch.ImageFrame;
import app.util.Utils;
import app.video.encoder.VideoEncoderSelector;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one session's screen to an MP4 through VideoEncoderSelector. stopRecording finishes the
 * file and uploads it to the collector off the main thread.
 */
public class ScreenRecorder {

    /**
     * Four frames a second; ScreenshotScheduler derives its 250 ms capture interval from this.
     */
    public static final int FRAME_RATE = 4;
    public static final int BIT_RATE = 1000 * 1000;

    public final Context context;
    // 停止编码要等 EOS，上传要等服务器回复，都放在这个线程
    public final ExecutorService stopExecutor = Executors.newSingleThreadExecutor();

    public VideoEncoderSelector selector;
    public File videoFile;
    public String sessionId;
    public int width;
    public int height;
    public int frameCount;
    public long startNanos;
    public long lastPresentationTimeUs;

    public ScreenRecorder(Context context) {
        this.context = context;
    }

    /**
     * Starts the encoder at the given size; false when the device has no usable encoder.
     */
    public synchronized boolean startRecording(String sessionId, int width, int height) {
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
        frameCount = 0;
        lastPresentationTimeUs = 0;
        videoFile = new File(context.getCacheDir(), "record_" + sessionId + ".mp4");
        VideoEncoderSelector encoderSelector = new VideoEncoderSelector();
        try {
            encoderSelector.start(width, height, BIT_RATE, FRAME_RATE, videoFile.getAbsolutePath(), false);
        } catch (Exception e) {
            Utils.logError("appcam", "cannot start screen recording:" + e);
            return false;
        }
        // Assigned only after start succeeds, so addFrame never feeds an encoder whose start
        // threw.
        selector = encoderSelector;
        // Taken after the encoder starts, so the first frame's timestamp is close to zero.
        startNanos = System.nanoTime();
        return true;
    }

    /**
     * Hands one frame to the encoder, timed in microseconds since recording started.
     */
    public synchronized void addFrame(Bitmap bitmap) {
        if (selector == null) {
            return;
        }
        // Nanoseconds to microseconds: a frame captured 2.5 s after start gets 2,500,000.
        long presentationTimeUs = (System.nanoTime() - startNanos) / 1000;
        try {
            selector.encodeFrame(new ImageFrame(bitmap), presentationTimeUs);
            // Counted only after a successful encode, so a frame that throws adds nothing to
            // frame_count or duration.
            frameCount++;
            lastPresentationTimeUs = presentationTimeUs;
        } catch (Exception e) {
            Utils.logError("appcam", "encode frame error!" + e);
        }
    }

    public void stopRecording() {
        final VideoEncoderSelector stopping;
        final File file;
        final JSONObject metadata = new JSONObject();
        // Only the hand-off is locked: clearing selector makes later addFrame calls and a second
        // stopRecording return at once, and the metadata is read while no frame can change it.
        synchronized (this) {
            if (selector == null) {
                return;
            }
            stopping = selector;
            selector = null;
            file = videoFile;
            try {
                metadata.put("session_id", sessionId);
                metadata.put("frame_count", frameCount);
                metadata.put("width", width);
                metadata.put("height", height);
                // Duration in milliseconds is the last encoded frame's timestamp, so 2,500,000 µs
                // gives 2500, not the moment stopRecording was called.
                metadata.put("duration", lastPresentationTimeUs / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stopExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught so a failed stop still leads to the upload attempt.
                try {
                    stopping.encoder.stop();
                } catch (Throwable e) {
                    Utils.logError("appcam", "stop encoder error!" + e);
                }
                upload(file, metadata);
            }
        });
    }

    /**
     * The file is deleted once the collector answers OK.
     */
    public void upload(File file, JSONObject metadata) {
        if (!file.exists()) {
            Utils.logError("appcam", "no video file to upload:" + file);
            return;
        }
        SocketClient client = null;
        try {
            // The whole file is read into memory and sent as one message with the metadata as
            // UTF-8 JSON; on any reply other than OK, or on an exception, the file stays in the
            // cache.
            byte[] video = FileUtils.readFileToByteArray(file);
            client = new SocketClient();
            Response response = client.sendVideo(video, metadata.toString().getBytes("UTF-8"), MessageType.UPLOAD_VIDEO);
            Utils.log("appcam", "upload video result:" + response);
            if (response.toStatus() == ResultCode.OK) {
                file.delete();
            }
        } catch (Exception e) {
            Utils.logError("appcam", "upload video error!" + e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }
}
