package app.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a device's surface video encoder on the host, registered for every run in
 * robolectric.properties. Robolectric's MediaCodec gives no input surface and ignores
 * signalEndOfInputStream. Here createInputSurface gives a surface the app draws on; each frame
 * posted on it comes out once, in order, as one output buffer holding the frame's pixels as PNG
 * (no H.264); signalEndOfInputStream ends the stream. Robolectric's MediaMuxer writes the samples
 * it is given one after another, so the recorded file holds those PNG frames, not a playable MP4.
 */
@Implements(MediaCodec.class)
public class HostVideoEncoder extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        Bitmap frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        return new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Canvas lockHardwareCanvas() {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.PNG, 100, png);
                queue(png.toByteArray(), 0);
            }
        };
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Waits, as a device's surface does, until the codec has a free input buffer, then queues the
     * data in it; the codec passes it through to the output buffer of the same index.
     */
    private void queue(byte[] data, int flags) {
        List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        for (int wait = 0; free.isEmpty(); wait++) {
            if (wait == 5000) {
                throw new IllegalStateException("No input buffer was freed");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        int index = free.get(0);
        ByteBuffer[] input = ReflectionHelpers.getField(this, "inputBuffers");
        ByteBuffer[] output = ReflectionHelpers.getField(this, "outputBuffers");
        if (input[index].capacity() < data.length) {
            input[index] = ByteBuffer.allocateDirect(data.length);
            output[index] = ByteBuffer.allocateDirect(data.length);
        }
        input[index].clear();
        input[index].put(data);
        codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }
}
