/*
 * Drives capture for ScreenRecorder on the main looper: run draws the topmost tracked window into
 * one reused bitmap, passes it to addFrame and reposts itself every 250 ms until stop. The bitmap
 * takes the recorder's width and height, so start belongs after startRecording has set a nonzero
 * size.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.touch.WindowRecord;
import app.touch.WindowTracker;

import java.util.List;

/**
 * Captures the top tracked window into a bitmap on the main thread, FRAME_RATE times a second,
 * and hands each frame to the recorder.
 */
public class ScreenshotScheduler implements Runnable {

    public final ScreenRecorder recorder;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 1000 / 4 = 250 ms, by integer division.
     */
    public final long intervalMillis = 1000 / ScreenRecorder.FRAME_RATE;
    // 编码器在 encodeFrame 里就画完了，所以一张位图可以反复用
    public Bitmap bitmap;
    public boolean running;

    public ScreenshotScheduler(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    public void start() {
        running = true;
        handler.post(this);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Guards a run already under way when stop was called; removeCallbacks only drops posts
        // still pending.
        if (!running) {
            return;
        }
        View view = getTopView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(recorder.width, recorder.height, Bitmap.Config.ARGB_8888);
            }
            // Cleared to black first so areas the view does not paint don't keep the previous
            // frame.
            bitmap.eraseColor(Color.BLACK);
            view.draw(new Canvas(bitmap));
            recorder.addFrame(bitmap);
        }
        // Reposted even when no view was drawn, so capture resumes once a window appears.
        handler.postDelayed(this, intervalMillis);
    }

    /**
     * The last non-null tracked window is the top one.
     */
    public static View getTopView() {
        List<WindowRecord> records = WindowTracker.getInstance().records;
        for (int i = records.size() - 1; i >= 0; i--) {
            WindowRecord record = records.get(i);
            if (record != null && record.getView() != null) {
                return record.getView();
            }
        }
        return null;
    }
}
