/*
 * Records Bitmap frames into an MP4 file using MediaCodec in synchronous mode on the caller's
 * thread. Each encodeFrame() draws on the input Surface, polls the codec for finished output
 * through drainEncoder(), and stores the frame's presentation time under a running submission
 * index. drainEncoder() pairs output sample n with stored time n and writes it to the muxer, which
 * startMuxer() opens once the output format is known. stop() signals end of input and drains until
 * the end-of-stream buffer arrives.
 */
package app.video.encoder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import app.touch.ImageFrame;

import app.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class SurfaceVideoEncoder implements VideoEncoder {

    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
    public String outputPath;
    public int trackIndex;
    public boolean debug;
    /**
     * Key for the next frame's stored time; each call to encodeFrame with a valid surface advances
     * it, even when drawing fails.
     */
    public long frameCounter;
    /**
     * Counts output buffers with data, so the n-th sample takes the n-th stored time.
     */
    public long outputFrameCount;

    /**
     * Output buffer array of the pre-API 21 synchronous interface, indexed by the value
     * dequeueOutputBuffer returns.
     */
    public ByteBuffer[] outputBuffers;
    public Surface inputSurface;

    public MediaFormat format;
    public MediaCodec codec;
    public MediaMuxer muxer;
    public MediaCodec.BufferInfo bufferInfo;

    public Rect bounds;
    /**
     * A plain HashMap is enough here because all use is on the caller's thread.
     */
    public HashMap<Long, Long> pendingTimes = new HashMap<Long, Long>();

    public PerformanceTimer surfaceTimer = TimerRegistry.getInstance().getTimer("SurfaceJavaEncoding");
    public PerformanceTimer encodeTimer = TimerRegistry.getInstance().getTimer("EncodeImage");
    public PerformanceTimer canvasTimer = TimerRegistry.getInstance().getTimer("CanvasConversion");

    @Override
    public void stop() throws IOException {
        if (codec != null) {
            Utils.log("appcam", "Writing EOS");
            codec.signalEndOfInputStream();

            // With endOfStream true the drain keeps polling until the end-of-stream buffer comes
            // out, so every pending sample is written before the muxer is stopped.
            drainEncoder(true);

            Utils.log("appcam", String.format("Stopping encoder (%d)", pendingTimes.size()));
            codec.stop();
            codec.release();
        }

        if (muxer != null) {
            muxer.stop();
            muxer.release();
        }

        if (inputSurface != null)
            inputSurface.release();

        outputBuffers = null;
        codec = null;
        format = null;
        inputSurface = null;
        muxer = null;
        bufferInfo = null;
    }

    @Override
    public void start(int width, int height, int bitrate, int frameRate, String outputPath, boolean debug) throws Exception {

        this.width = width;
        this.height = height;
        this.bounds = new Rect(0, 0, this.width, this.height);
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.outputPath = outputPath;
        this.debug = debug;
        bufferInfo = new MediaCodec.BufferInfo();

        this.frameCounter = 0;

        format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 100);
        format.setInteger(MediaFormat.KEY_STRIDE, this.width);
        format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, this.height);

        codec = MediaCodec.createEncoderByType("video/avc");

        if (codec == null) {
            throw new Exception("Surface encoder is null");
        }

        codec.configure(
                format,
                null /* surface */,
                null /* crypto */,
                MediaCodec.CONFIGURE_FLAG_ENCODE);

        inputSurface = codec.createInputSurface();

        codec.start();
        // Taken after start(); drainEncoder() refreshes this array when the codec reports its
        // buffers changed.
        outputBuffers = codec.getOutputBuffers();
    }

    @Override
    public void encodeFrame(ImageFrame imageFrame, long presentationTimeUs) throws IOException {
        encodeTimer.start();
        if (debug) Utils.log("appcam", "Getting encoder canvas");

        Canvas canvas = null;

        if (inputSurface.isValid()) {
            try {
                canvas = inputSurface.lockCanvas(bounds);

                if (debug) Utils.log("appcam", "Drawing on encoder canvas");

                // prepare canvas - clean all previous draws
                canvasTimer.start();
                canvas.drawColor(Color.BLACK);

                // put information from image to canvas
                canvas.drawBitmap(imageFrame.getBitmap(), 0, 0, null);
                canvasTimer.stop();

                // drain the encoder so that the frame of canvas will pass to muxer
                if (debug) Utils.log("appcam", "Draining encoder");

                surfaceTimer.start();

                // Pulls out whatever the codec has already finished, without waiting, so output
                // does not pile up inside the codec.
                drainEncoder(false);

                surfaceTimer.stop();

                encodeTimer.stop();
            } finally {
                // whatever will happen - we need to keep original queue
                pendingTimes.put(frameCounter++, presentationTimeUs);
                inputSurface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Polls output until nothing is ready; with endOfStream true it keeps looping on
     * try-again-later and leaves only at the end-of-stream buffer.
     */
    public final void drainEncoder(boolean endOfStream) throws IOException {
        // A zero timeout makes every dequeueOutputBuffer call return at once.
        final int TIMEOUT_USEC = 0;

        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

        if (debug)
            Utils.log("appcam", String.format("Dequeued encoder frame: %d", encoderStatus));

        while (true) {
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format change is where the real output format becomes known, so the
                // muxer is opened here.
                startMuxer();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus >= 0) {

                ByteBuffer encodedData = outputBuffers[encoderStatus].duplicate();

                // If the duplicate's position does not match the reported offset, the window is
                // set to offset..offset+size so only this sample is written.
                if (encodedData.position() != bufferInfo.offset) {
                    Utils.log("appcam", "Found bad encoder buffer position");
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (debug) Utils.log("appcam", "Found config frame");
                    bufferInfo.size = 0;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (debug) Utils.log("appcam", "Found EOS flag");
                    // Zeroing the size means the end-of-stream buffer is released but not written
                    // and takes no index.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {

                    if (muxer == null) {
                        Utils.log("appcam", "Muxer is initialized only on first data frame (usually it on INFO_OUTPUT_FORMAT_CHANGED)");
                        startMuxer();
                    }

                    // Pairing by count: e.g. after frames with times 0 and 40000 us, the first
                    // data buffer gets 0 and the second 40000.
                    long current = outputFrameCount++;

                    // A data buffer with no stored time is still released below, and its index is
                    // used up.
                    if (pendingTimes.containsKey(current)) {

                        Long presentationTime = pendingTimes.get(current);

                        if (debug)
                            Utils.log("Writing frame for time: %d", new Object[]{presentationTime});

                        bufferInfo.presentationTimeUs = presentationTime;

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);

                        pendingTimes.remove(current);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            break;
                    }
                }

                // Every dequeued buffer goes back to the codec, the config and EOS buffers too.
                codec.releaseOutputBuffer(encoderStatus, false);

                // Checked after the release, so the end-of-stream buffer is returned to the codec
                // before the loop ends.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }

            encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

            if (debug)
                Utils.log("Dequeued encoder frame: %d", new Object[]{encoderStatus});


        }
    }

    /**
     * Opens the MP4 muxer with the codec's current output format as its only track; a second call
     * stops and replaces the existing muxer.
     */
    public final void startMuxer() throws IOException {

        if (muxer != null) {
            Utils.log("appcam", "Double muxer initiation detected");
            muxer.stop();
            muxer.release();
            muxer = null;
        }

        Utils.log("appcam", String.format("Initialize encoder muxer on path=%s, format=%s", outputPath, codec.getOutputFormat().toString()));
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackIndex = muxer.addTrack(
                codec.getOutputFormat());

        muxer.start();
    }

}
