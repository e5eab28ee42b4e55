/*
 * Records Bitmap frames into an MP4 file using MediaCodec in asynchronous mode on its own
 * HandlerThread. start() launches that thread and blocks until configureEncoder() has run there.
 * encodeFrame() draws each frame onto the codec's input Surface and stores its presentation time
 * in pendingTimes under a running submission index. The codec callback pairs each encoded sample
 * with its stored time, writes it to the muxer and counts down eosLatch at end of stream. stop()
 * signals end of input, waits on that latch, then releases the codec, muxer, surface and thread.
 */
package app.video.encoder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import app.touch.ImageFrame;

import app.util.Utils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncSurfaceVideoEncoder implements VideoEncoder {

    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
    public String outputPath;
    public boolean debug;
    /**
     * Set by startMuxer() and read by the codec callback whenever it writes a sample.
     */
    public int trackIndex;

    /**
     * Made by configureEncoder(); whatever is drawn and posted on it becomes codec input.
     */
    public Surface inputSurface;

    public MediaCodec codec;
    public MediaMuxer muxer;
    /**
     * Used only for lockCanvas() below API 23; newer releases lock the whole hardware canvas.
     */
    public Rect bounds;
    /**
     * Key is the submission index, value the presentation time in microseconds. encodeFrame adds
     * entries on the caller's thread; the codec callback reads and removes them on the encoder
     * thread.
     */
    public ConcurrentHashMap<Long, Long> pendingTimes = new ConcurrentHashMap<Long, Long>();

    public PerformanceTimer encodeTimer = TimerRegistry.getInstance().getTimer("EncodeImage");
    public PerformanceTimer surfaceTimer = TimerRegistry.getInstance().getTimer("SurfaceJavaEncoding");
    public PerformanceTimer canvasTimer = TimerRegistry.getInstance().getTimer("CanvasConversion");

    /**
     * Key for the next frame's entry in pendingTimes, so the n-th frame posted gets key n-1.
     */
    public long submittedFrames;
    /**
     * Advanced by the callback once per output buffer with data, which pairs output sample n with
     * submission key n.
     */
    public long frameCounter;

    //set after repeated encoding errors; no further frames are encoded until the next start
    public boolean released = false;
    public EncoderCodecCallback callback;
    public AsyncEncoderThread encoderThread;

    /**
     * Made after codec.start() and counted down once by the callback on the end-of-stream buffer;
     * stop() waits on it.
     */
    public CountDownLatch eosLatch;

    /**
     * Draws the frame and records its time before posting, so the time is in the map when the
     * codec produces the sample. An invalid surface drops the frame without using an index.
     */
    public void encodeFrame(ImageFrame imageFrame, long presentationTimeUS) {
        // Set after five failed frames in a row, so later frames are ignored until start() runs
        // again.
        if (released) {
            return;
        }

        encodeTimer.start();

        if (debug) Utils.log("appcam", "Getting encoder canvas");

        if (inputSurface.isValid()) {
            try {
                Canvas canvas;

                //getting canvas for input surface
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // lockHardwareCanvas exists only from API 23 (M), which is why the SDK check
                    // picks between the two lock calls.
                    canvas = inputSurface.lockHardwareCanvas();
                } else {
                    canvas = inputSurface.lockCanvas(bounds);
                }

                canvasTimer.start();

                // prepare canvas for new frame
                canvas.drawColor(Color.BLACK);

                // draw image on canvas
                canvas.drawBitmap(imageFrame.getBitmap(), 0, 0, null);

                canvasTimer.stop();

                if (debug)
                    Utils.log("appcam", "put frame:" + submittedFrames + " and presentation time:" + presentationTimeUS + " to map");

                //add current encoded frame's presentation time to map
                pendingTimes.put(submittedFrames++, presentationTimeUS);

                //complete canvas
                inputSurface.unlockCanvasAndPost(canvas);

                // Any success resets the count, so only consecutive failures lead to release; four
                // failures followed by one success start again from zero.
                errorCount = 0;
                encodeTimer.stop();
            } catch (Throwable err) {
                Utils.log("appcam", "encoder 21 plus error!" + err.toString());
                err.printStackTrace();

                // A frame that failed before its time was recorded gives no sample, so it takes
                // no index.
                errorCount++;

                // On the fifth failure in a row the encoder tears itself down, and stop() then
                // returns at once because released is set.
                if (errorCount >= 5) {
                    released = true;

                    try {
                        if (codec != null) {
                            codec.stop();
                            codec.release();
                            callback = null;

                            if (muxer != null) {
                                muxer.stop();
                                muxer.release();
                            }

                            if (inputSurface != null) {
                                inputSurface.release();
                            }

                            if (encoderThread != null) {
                                encoderThread.quit();
                            }

                            codec = null;
                            muxer = null;
                            inputSurface = null;
                            encoderThread = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public long errorCount = 0;

    @Override
    public void stop() throws InterruptedException {
        Utils.log("appcam", "stop encoder");

        // After a release for repeated errors the resources are already gone and nulled.
        if (released) {
            return;
        }

        canvasTimer.start();
        surfaceTimer.stop();

        if (codec != null) {
            Utils.log("appcam", "Writing EOS");
            codec.signalEndOfInputStream();

            // Blocks for up to 60 seconds until the callback has handled the end-of-stream buffer;
            // on timeout only a log is written and the teardown goes on.
            boolean wroteInTime = eosLatch.await(60, TimeUnit.SECONDS);

            if (!wroteInTime)
                Utils.log("appcam", "Timed out waiting for video EOS to be written");

            Utils.log("appcam", String.format("Stopping encoder (%d)", pendingTimes.size()));
            // The codec is stopped before the muxer because its callback is what writes samples
            // into the muxer.
            codec.stop();
            codec.release();
            callback = null;
        }

        if (muxer != null) {
            muxer.stop();
            muxer.release();
        }

        if (inputSurface != null)
            inputSurface.release();

        if (encoderThread != null) {
            // Ends the looper of the encoder thread, where the codec callbacks were running.
            encoderThread.quit();
            encoderThread = null;
        }

        codec = null;
        inputSurface = null;
        muxer = null;
    }

    @Override
    public void start(int width, int height, int bitrate, int frameRate, String outputPath, boolean debug) throws Exception {
        Utils.log("appcam", "Initialize Lollipop async surface video encoder");

        // Asynchronous MediaCodec callbacks require API 21, so older releases are refused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new InvalidObjectException("LollipopVideoEncoder cannot be instantiate on lower Android versions");
        }

        this.width = width;
        this.height = height;
        this.bounds = new Rect(0, 0, this.width, this.height);
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.outputPath = outputPath;
        this.debug = debug;

        // Entries left from an earlier recording would otherwise be paired with the new run's
        // indexes, which restart at zero below.
        pendingTimes.clear();

        released = false;
        errorCount = 0;
        frameCounter = 0;
        submittedFrames = 0;

        encoderThread = new AsyncEncoderThread(this);
        encoderThread.start();
        encoderThread.runOnThreadAndWait();
    }

    /**
     * Runs from the codec callback, on a format change or on the first data buffer if no muxer
     * exists yet. An existing muxer is stopped and replaced, so a second call starts the output
     * file again.
     */
    public void startMuxer(MediaFormat mediaFormat) throws IOException {

        if (muxer != null) {
            Utils.log("appcam", "Double muxer initiation detected");
            muxer.stop();
            muxer.release();
            muxer = null;
        }

        Utils.log("appcam", String.format("Initialize encoder muxer on path=%s, format=%setRecordMetadata", outputPath, mediaFormat.toString()));
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackIndex = muxer.addTrack(mediaFormat);

        muxer.start();
    }

    /**
     * Runs on the encoder thread through its handler. The callback is set before configure(), and
     * the input surface is created after configure() but before start(), as MediaCodec requires
     * for surface input in asynchronous mode.
     */
    public void configureEncoder() throws Exception {
        // A LinkageError is logged and rethrown as an Exception, which start() then throws.
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // KEY_I_FRAME_INTERVAL is in seconds, so at 100 a key frame comes about once every 100
            // seconds of video.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);
            // Stride and slice height equal the frame size, meaning rows are unpadded.
            mediaFormat.setInteger(MediaFormat.KEY_STRIDE, width);
            mediaFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);

            codec = MediaCodec.createEncoderByType("video/avc");

            if (codec == null) {
                throw new Exception("Surface encoder is null");
            }

            callback = new EncoderCodecCallback(this);

            codec.setCallback(callback);

            codec.configure(
                    mediaFormat,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);


            inputSurface = codec.createInputSurface();

            codec.start();

            // Made only after the codec has started; stop() awaits this latch and assumes
            // configureEncoder() has already run.
            eosLatch = new CountDownLatch(1);
        } catch (LinkageError e) {
            // this is probably a bad build of AsyncMediaCodec - abort the video
            Utils.log("appcam", "Found linkage error (probably bad ROM for AsyncMediaCodec); aborting video");
            throw new Exception("Surface encoder is unusable", e);
        }
    }
}
