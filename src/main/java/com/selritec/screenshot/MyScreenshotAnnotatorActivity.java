/*
 * Lets the user mark up a screenshot passed by path in the intent. bitmap holds committed strokes
 * and shownBitmap is what the ImageView shows; each touch redraws bitmap onto shownBitmap's canvas
 * and applies the current tool's effect from the touch-down point to the current one, and on
 * release the shown image is copied back into bitmap. save overwrites the original file with
 * bitmap as PNG, so only released strokes are kept.
 */
package com.selritec.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.render.effect.ArrowEffect;
import app.render.effect.EffectContext;
import app.render.effect.ImageEffect;
import app.render.effect.MagnifierEffect;
import app.render.effect.MosaicEffect;
import app.render.effect.PenEffect;

import com.selritec.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 截图标注页：在截图上拖动画箭头、画笔、马赛克或放大镜，保存后写回截图文件
 */
public class MyScreenshotAnnotatorActivity extends AppCompatActivity {
    public static final String EXTRA_FILE = "file";

    public File file;
    /** 截图和已完成的标注 */
    public Bitmap bitmap;
    /** 显示的画面：bitmap 加上正在拖动的标注 */
    public Bitmap shownBitmap;
    public Canvas canvas;
    public ImageView imageView;
    public List<Button> toolButtons = new ArrayList<>();
    public int tool = R.id.screenshot_arrow;
    public ImageEffect effect;
    public EffectContext effectContext;

    public static Intent createIntent(Context context, FileAttachment attachment) {
        Intent intent = new Intent(context, MyScreenshotAnnotatorActivity.class);
        // Only the absolute path travels in the extras; onCreate rebuilds the File from it.
        intent.putExtra(EXTRA_FILE, attachment.file.getAbsolutePath());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_annotator);
        file = new File(getIntent().getStringExtra(EXTRA_FILE));
        try (FileInputStream in = new FileInputStream(file)) {
            // The decoded bitmap may be immutable, so a mutable ARGB_8888 copy is made for
            // committed strokes to be drawn into.
            bitmap = BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        shownBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(shownBitmap);
        imageView = findViewById(R.id.screenshot_image);
        imageView.setImageBitmap(shownBitmap);
        // Returning true consumes ACTION_DOWN, which the view needs in order to keep receiving the
        // MOVE and UP events of the drag.
        imageView.setOnTouchListener((v, event) -> {
            onImageTouch(event);
            return true;
        });
        for (int id : new int[]{R.id.screenshot_arrow, R.id.screenshot_pen, R.id.screenshot_mosaic, R.id.screenshot_magnifier}) {
            Button button = findViewById(id);
            button.setOnClickListener(v -> selectTool(v.getId()));
            toolButtons.add(button);
        }
        selectTool(tool);
        findViewById(R.id.screenshot_save).setOnClickListener(v -> save());
    }

    public void selectTool(int id) {
        tool = id;
        // 选中的工具不透明，其余变淡
        for (Button button : toolButtons) {
            button.setAlpha(button.getId() == id ? 1.0f : 0.4f);
        }
    }

    public ImageEffect createEffect() {
        if (tool == R.id.screenshot_pen) {
            return new PenEffect(Color.RED, 8);
        } else if (tool == R.id.screenshot_mosaic) {
            return new MosaicEffect();
        } else if (tool == R.id.screenshot_magnifier) {
            return new MagnifierEffect(4);
        }
        return new ArrowEffect(Color.RED, Color.WHITE);
    }

    public void onImageTouch(MotionEvent event) {
        // 触点换算成截图上的比例
        float[] point = {event.getX(), event.getY()};
        // The inverse image matrix undoes the ImageView's scaling and offset, giving bitmap
        // pixels; a point mapping to x 540 on a 1080-wide bitmap becomes 0.5, and touches outside
        // the image give values below 0 or above 1, unclamped.
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        PercentPoint percent = new PercentPoint(point[0] / bitmap.getWidth(), point[1] / bitmap.getHeight());
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // 按下当作第一次移动，PenEffect 在这里记下起点
            effect = createEffect();
            effectContext = new EffectContext(percent, percent);
        } else {
            effectContext.end = percent;
            // MOVE, UP and any other action move the end point, but only UP commits, so a
            // cancelled gesture leaves its preview on screen without entering bitmap.
            effectContext.released = action == MotionEvent.ACTION_UP;
        }
        // Redrawing the committed image first erases this stroke's previous preview, so each event
        // shows one current shape instead of a trail of earlier ones.
        canvas.drawBitmap(bitmap, 0, 0, null);
        effect.apply(effectContext, canvas, bitmap);
        if (effectContext.released) {
            // 松开后标注留在截图上
            new Canvas(bitmap).drawBitmap(shownBitmap, 0, 0, null);
        }
        imageView.invalidate();
    }

    public void save() {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; the original file is
            // overwritten in place.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, "已保存至 " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
