/*
 * Gives each grid column its share of the left and right gaps so that all cells lose the same
 * width, and adds a top gap from the second row down.
 */
package app.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public int spacing;

    public int spanCount;

    // 这里接收两个参数，一个是分隔线的大小，另一个是每行的item数量
    public GridSpacingDecoration(int spacing, int spanCount) {

        this.spacing = spacing;

        this.spanCount = spanCount;

    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        int index = parent.getChildAdapterPosition(view);//index是按数据列表顺序排列的，那么view是否是第一列需要根据index判断

        int allSpacing = (spanCount + 1) * spacing;//所有分隔线的大小

        int eachSpacing = allSpacing / spanCount;//每个item平分的分隔线大小

        int j = index % spanCount ;//第j列（从0开始）

        // Worked example with spacing 10 and spanCount 3. allSpacing is 40 and eachSpacing is 13
        // after integer division. Column 0 gets left 10 and right 3, column 1 gets left 7 and
        // right 6, and column 2 gets left 4 and right 9, so each cell gives up 13.
        outRect.left = spacing * (j + 1) - j * eachSpacing;//每个item左侧分隔线的大小

        outRect.right = (j + 1) * eachSpacing - spacing * (j + 1);//每个item右侧分隔线的大小

        if (index >= spanCount ) {

            outRect.top = spacing;//如果index大于每行item数了，就是第二行，那么就需要加上顶部分隔线的大小了

        }

    }
}
