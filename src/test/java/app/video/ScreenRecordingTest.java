package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import app.analytics.Analytics;
import app.analytics.AnalyticsTest;
import app.socket.MessageType;
import app.socket.SocketClient;
import app.touch.ImageFrame;
import app.video.encoder.AsyncSurfaceVideoEncoder;
import app.video.encoder.VideoEncoder;
import app.video.encoder.VideoEncoderSelector;

import collector.CollectorServer;

import com.selritec.toutiao.SplashActivity;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordingTest.DeviceCodec.class)
public class ScreenRecordingTest {

    /**
     * The device's part of the codec on the host: Robolectric's shadow has no input surface
     * (createInputSurface gives null) and ignores signalEndOfInputStream, so the EOS never comes.
     */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            List<Integer> owned = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
            MediaCodec codec = ReflectionHelpers.getField(this, "realCodec");
            codec.queueInputBuffer(owned.get(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesFromTheAppStartAreEncodedThenTheVideoIsUploaded() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        CollectorServer collector = new CollectorServer(0, tmp.newFolder("records")).start();
        SocketClient.HOST = "127.0.0.1";
        SocketClient.PORT = collector.getPort();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            ScreenRecorder recorder = Analytics.instance.recordingStopper;
            AsyncSurfaceVideoEncoder encoder = (AsyncSurfaceVideoEncoder) recorder.selector.encoder;
            for (int i = 0; i < 4; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(1000 / ScreenRecorder.FRAME_RATE, TimeUnit.MILLISECONDS);
            }
            Map<Long, Long> times = new HashMap<>(encoder.pendingTimes);
            assertTrue(times.size() >= 4);
            for (long i = 1; i < times.size(); i++) {
                assertTrue(times.get(i) > times.get(i - 1));
            }
            String session = Analytics.instance.session.getSessionId();

            splash.pause().stop();

            String suffix = "-" + MessageType.UPLOAD_VIDEO.code + ".meta";
            JSONObject meta = new JSONObject(AnalyticsTest.received(collector, suffix, session, 1).get(0));
            assertEquals(session, meta.getString("session_id"));
            assertEquals(times.size(), meta.getInt("frame_count"));
            assertNull(encoder.muxer);
            assertNull(recorder.selector);
        } finally {
            collector.close();
            SocketClient.PORT = 9075;
        }
    }

    @Test
    public void selectorChecksItsArguments() throws Exception {
        VideoEncoderSelector selector = new VideoEncoderSelector();
        ImageFrame frame = new ImageFrame(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Exception notStarted = assertThrows(Exception.class, () -> selector.encodeFrame(frame, 0));
        assertEquals("Encoder not initialized for encoding an image", notStarted.getMessage());

        List<Long> encoded = new ArrayList<>();
        selector.encoder = new VideoEncoder() {
            public void start(int w, int h, int bitrate, int frameRate, String path, boolean debug) {
            }

            public void encodeFrame(ImageFrame imageFrame, long presentationTimeUs) {
                encoded.add(presentationTimeUs);
            }

            public void stop() {
            }
        };
        assertThrows(InvalidParameterException.class, () -> selector.encodeFrame(null, 0));
        assertThrows(InvalidParameterException.class, () -> selector.encodeFrame(frame, -1));
        selector.encodeFrame(frame, 0);
        assertEquals(List.of(0L), encoded);
    }
}
