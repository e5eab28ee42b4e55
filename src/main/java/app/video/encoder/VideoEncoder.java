/*
 * Common contract of both encoders: start() once with size, bitrate, frame rate and output path,
 * encodeFrame() per image with its presentation time in microseconds, then stop() to finish the
 * file.
 */
package app.video.encoder;

import app.touch.ImageFrame;

import java.io.IOException;

public interface VideoEncoder {

    void start(int width, int height, int bitrate, int frameRate, String outputPath,
               boolean debug) throws Exception;

    void encodeFrame(ImageFrame imageFrame, long presentationTimeUs) throws IOException;

    void stop() throws IOException, InterruptedException;


}
