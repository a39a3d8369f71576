// Stand-in for the othershe GroupIndexLib library (not served): a thin divider below each row whose
// next row has the same tag.
package com.othershe.groupindexlib.decoration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DivideItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private List<String> tags;

    public DivideItemDecoration setTags(List<String> tags) {
        this.tags = tags;
        paint.setColor(Color.LTGRAY);
        return this;
    }

    private boolean hasDivider(int position) {
        return position >= 0 && position + 1 < tags.size() && tags.get(position).equals(tags.get(position + 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = hasDivider(parent.getChildAdapterPosition(view)) ? 1 : 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(parent.getChildAdapterPosition(child))) {
                c.drawRect(parent.getLeft(), child.getBottom(), parent.getRight(), child.getBottom() + 1, paint);
            }
        }
    }
}
