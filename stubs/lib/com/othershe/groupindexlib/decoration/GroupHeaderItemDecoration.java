// Stand-in for the othershe GroupIndexLib library (not served): draws a letter header above the
// first row of each tag.
package com.othershe.groupindexlib.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GroupHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> tags;
    private int headerHeight;
    private int leftPadding;

    public GroupHeaderItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public GroupHeaderItemDecoration setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public GroupHeaderItemDecoration setGroupHeaderHeight(int dp) {
        headerHeight = (int) (dp * density);
        return this;
    }

    public GroupHeaderItemDecoration setGroupHeaderLeftPadding(int dp) {
        leftPadding = (int) (dp * density);
        return this;
    }

    boolean startsGroup(int position) {
        return position >= 0 && position < tags.size() && (position == 0 || !tags.get(position).equals(tags.get(position - 1)));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = startsGroup(parent.getChildAdapterPosition(view)) ? headerHeight : 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        paint.setTextSize(headerHeight * 0.6f);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!startsGroup(position)) continue;
            paint.setColor(Color.LTGRAY);
            c.drawRect(parent.getLeft(), child.getTop() - headerHeight, parent.getRight(), child.getTop(), paint);
            paint.setColor(Color.BLACK);
            c.drawText(tags.get(position), leftPadding, child.getTop() - headerHeight * 0.25f, paint);
        }
    }
}
