/*
 * Picks the encoder suited to the running Android version, starts it and checks each frame before
 * passing it on. Callers must call start() before encodeFrame(), or encodeFrame() throws.
 */
package app.video.encoder;

import android.os.Build;

import app.touch.ImageFrame;

import app.util.Utils;

import java.security.InvalidParameterException;

public class VideoEncoderSelector {

    public VideoEncoder encoder;

    public void start(int width, int height, int bitrate, int frameRate,
                      String outputPath, boolean debug) throws Exception {

        // Below API 21 the synchronous encoder is used; from API 21 on the one with asynchronous
        // codec callbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            encoder = new SurfaceVideoEncoder();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            encoder = new AsyncSurfaceVideoEncoder();
        }

        if (encoder == null)
            throw new Exception("Cannot load video encoder");

        encoder.start(width, height, bitrate, frameRate, outputPath, debug);
    }

    //encode image to video
    public void encodeFrame(ImageFrame imageFrame, long presentationTimeUS) throws Exception {

        // Arguments are checked before any encoding work starts.
        if (encoder == null)
            throw new Exception("Encoder not initialized for encoding an image");

        //an image frame is required
        if (imageFrame == null) throw new InvalidParameterException("Must supply image buffer");


        // Zero is accepted as a presentation time; only negative values are rejected.
        if (presentationTimeUS < 0)
            throw new InvalidParameterException("Must presentationTimeUs");

        Utils.log("appcam", "encode screen shot to video");

        //pass the frame to the selected encoder
        encoder.encodeFrame(imageFrame, presentationTimeUS);

    }
}
