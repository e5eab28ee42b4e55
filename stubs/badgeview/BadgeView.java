// Stand-in for a badge library (none is served): a small red count shown at the top-right corner
// of a target view.
package badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private final float density;

    public BadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (16 * density));
        setMinHeight((int) (16 * density));
        setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        // 数量为0时不显示
        setVisibility(GONE);
    }

    /**
     * Puts the target into a FrameLayout in its place (same layout params) and the badge over it.
     */
    public BadgeView bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return this;
    }

    /**
     * Moves the badge in from the corner by x (right) and y (top), in dp or pixels.
     */
    public BadgeView setGravityOffset(float x, float y, boolean isDp) {
        float scale = isDp ? density : 1;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.topMargin = (int) (y * scale);
        params.setMarginEnd((int) (x * scale));
        setLayoutParams(params);
        return this;
    }

    /**
     * 0 hides the badge. Callable from any thread: off the main thread the change is posted.
     */
    public BadgeView setBadgeNumber(final int number) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNumber(number);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showNumber(number);
                }
            });
        }
        return this;
    }

    private void showNumber(int number) {
        setText(String.valueOf(number));
        setVisibility(number == 0 ? GONE : VISIBLE);
    }
}
