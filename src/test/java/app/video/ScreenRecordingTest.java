package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMuxer;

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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMuxer;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {

    /**
     * Keeps the presentation time of each sample the app writes; Robolectric's muxer writes only
     * the sample data.
     */
    @Implements(MediaMuxer.class)
    public static class SampleTimes extends ShadowMediaMuxer {
        static final List<Long> written = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            written.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = SampleTimes.class)
    public void framesFromTheAppStartAreEncodedThenTheVideoIsUploaded() throws Exception {
        SampleTimes.written.clear();
        CollectorServer collector = new CollectorServer(0, tmp.newFolder("records")).start();
        SocketClient.HOST = "127.0.0.1";
        SocketClient.PORT = collector.getPort();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            List<Integer> drawn = List.of(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
            for (int color : drawn) {
                splash.get().getWindow().getDecorView().setForeground(new ColorDrawable(color));
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(1000 / ScreenRecorder.FRAME_RATE, TimeUnit.MILLISECONDS);
            }
            String session = Analytics.instance.session.getSessionId();

            long stopping = System.nanoTime();
            splash.pause().stop();

            String name = "-" + MessageType.UPLOAD_VIDEO.code;
            JSONObject meta = new JSONObject(AnalyticsTest.received(collector, name + ".meta", session, 1).get(0));
            assertTrue(System.nanoTime() - stopping < TimeUnit.SECONDS.toNanos(10));
            File record = collector.folder.listFiles((dir, file) -> file.endsWith(name + ".data"))[0];
            byte[] video = Files.readAllBytes(record.toPath());
            // The frames are PNGs one after another: each starts with the PNG signature.
            List<Integer> frames = new ArrayList<>();
            for (int i = 0; i + 8 <= video.length; i++) {
                if (video[i] == (byte) 0x89 && new String(video, i + 1, 3, StandardCharsets.US_ASCII).equals("PNG")) {
                    Bitmap frame = BitmapFactory.decodeStream(new ByteArrayInputStream(video, i, video.length - i));
                    frames.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
                }
            }
            assertEquals(meta.getInt("frame_count"), frames.size());
            frames.retainAll(drawn);
            assertEquals(drawn, frames);
            assertEquals(meta.getInt("frame_count"), SampleTimes.written.size());
            for (int i = 1; i < SampleTimes.written.size(); i++) {
                assertTrue(SampleTimes.written.get(i) > SampleTimes.written.get(i - 1));
            }
        } finally {
            collector.close();
            SocketClient.PORT = 9075;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = SampleTimes.class)
    public void aFrameThatFailsTakesNoTimeAndAReleasedEncoderStartsAgain() throws Exception {
        SampleTimes.written.clear();
        AsyncSurfaceVideoEncoder encoder = new AsyncSurfaceVideoEncoder();
        ImageFrame good = new ImageFrame(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Bitmap recycled = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        ImageFrame bad = new ImageFrame(recycled);

        encoder.start(8, 8, ScreenRecorder.BIT_RATE, ScreenRecorder.FRAME_RATE, tmp.newFile().getPath(), false);
        encoder.encodeFrame(good, 100);
        encoder.encodeFrame(bad, 200);
        encoder.encodeFrame(good, 300);
        encoder.stop();
        assertEquals(List.of(100L, 300L), SampleTimes.written);

        // Five failures in a row release the encoder; the next start records again.
        encoder.start(8, 8, ScreenRecorder.BIT_RATE, ScreenRecorder.FRAME_RATE, tmp.newFile().getPath(), false);
        for (int i = 0; i < 5; i++) encoder.encodeFrame(bad, 400 + i);
        encoder.start(8, 8, ScreenRecorder.BIT_RATE, ScreenRecorder.FRAME_RATE, tmp.newFile().getPath(), false);
        encoder.encodeFrame(good, 500);
        encoder.stop();
        assertEquals(List.of(100L, 300L, 500L), SampleTimes.written);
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
