/*
 * Receives the asynchronous MediaCodec events for AsyncSurfaceVideoEncoder and writes encoded
 * samples into its muxer. Each output buffer that carries data takes the next frameCounter value,
 * and the presentation time stored under that key in pendingTimes replaces the buffer's own time.
 * Codec config buffers and empty buffers are released without using an index. The end-of-stream
 * buffer releases the encoder's eosLatch, which stop() is waiting on.
 */
package app.video.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.util.Utils;

import java.nio.ByteBuffer;

public class EncoderCodecCallback extends MediaCodec.Callback {

    public boolean disposed = false;
    public final AsyncSurfaceVideoEncoder encoder;

    /**
     * Every path returns the buffer to the codec, written or not, because the codec can only reuse
     * released output buffers.
     */
    public void handleOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
        try {
            if (disposed) {
                Utils.log("appcam", "onOutputBufferAvailable() was called after callback was disposed!");
                return;
            }

            encoder.surfaceTimer.start();

            ByteBuffer outputBuffer = codec.getOutputBuffer(index).duplicate();

            // codec config data is not written as a frame
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                if (encoder.debug)
                    Utils.log("appcam", "Found config frame");

                // Setting the size to zero sends the config buffer down the empty branch below, so
                // it is not muxed and does not use a frame index.
                bufferInfo.size = 0;
            }

            // stopping video record, last frame found
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                if (encoder.debug)
                    Utils.log("appcam", "Found EOS flag");
            }

            if (bufferInfo.size != 0) {

                if (encoder.muxer == null) {
                    Utils.log("appcam", "Muxer is initialized only on first data frame (usually it on INFO_OUTPUT_FORMAT_CHANGED)");
                    // Fallback for a data buffer that arrives before any format-change event has
                    // started the muxer.
                    encoder.startMuxer(codec.getOutputFormat(index));
                }

                // The n-th data buffer is paired with the n-th submitted frame; e.g. with keys 0
                // and 1 stored, the first data buffer gets key 0's time.
                Long current = encoder.frameCounter++;

                if (encoder.debug) Utils.log("appcam", "current frame is:" + current);

                // A missing time drops the sample; the counter has already moved on, so the
                // pairing for later buffers stays in step.
                if (!encoder.pendingTimes.containsKey(current)) {
                    Utils.logError("appcam", "Found encoded frame with no presentation time, skipping frame:" + current);
                    encoder.codec.releaseOutputBuffer(index, false);
                    return;
                }

                Long presentationTime = encoder.pendingTimes.get(current);

                bufferInfo.presentationTimeUs = presentationTime;

                // write the encoded frame to the muxer
                encoder.muxer.writeSampleData(encoder.trackIndex, outputBuffer, bufferInfo);

                // drop the used presentation time and return the buffer to the codec
                encoder.pendingTimes.remove(current);
                encoder.codec.releaseOutputBuffer(index, false);

                // An end-of-stream flag on a data buffer releases stop() only after that last
                // sample has been written.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    encoder.eosLatch.countDown();
            } else {
                encoder.codec.releaseOutputBuffer(index, false);

                // An empty end-of-stream buffer also counts down, so stop() does not wait the full
                // 60 seconds for data that never comes.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    encoder.eosLatch.countDown();
            }

            encoder.surfaceTimer.stop();
        } catch (Throwable e) {
            Utils.logError("appcam", "Error in AsyncSurfaceVideoEncoder handleAvailableBuffer()" + e.toString());
            e.printStackTrace();

            encoder.codec.releaseOutputBuffer(index, false);
        }
    }

    public EncoderCodecCallback(AsyncSurfaceVideoEncoder encoder) {
        this.encoder = encoder;
        disposed = false;
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        Utils.log("appcam", "Error in video encoding");
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        Utils.log("appcam", "onInputBufferAvailable");
    }

    @Override
    public synchronized void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
        if (encoder.released) {
            return;
        }

        try {
            handleOutputBuffer(codec, index, bufferInfo);
        } catch (Throwable e) {
            Utils.logError("appcam", "Error on onOutputBufferAvailable:" + e.getMessage());
            // An error thrown from here still advances the counter, so the failed buffer keeps its
            // index and later buffers stay paired.
            encoder.frameCounter++;
        }
    }

    @Override
    public synchronized void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        if (encoder.released) {
            return;
        }

        try {
            if (disposed) {
                Utils.log("appcam", "onOutputFormatChanged() was called after callback was disposed!");
                return;
            }

            if (encoder.debug) Utils.log("appcam", "Video encoder out format changed");

            encoder.startMuxer(format);
        } catch (Throwable e) {
            Utils.logError("appcam", "Error on onOutputFormatChanged:" + e.getMessage());
        }
    }
}
