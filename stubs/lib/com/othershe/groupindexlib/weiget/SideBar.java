// Stand-in for the othershe GroupIndexLib library (not served): a column of "↑" and the list's
// tags; a touch reports the touched tag with the first position that has it (-1 for none), and
// lifting the finger reports the end.
package com.othershe.groupindexlib.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.othershe.groupindexlib.listener.OnSideBarTouchListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SideBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> tags = new ArrayList<>();
    private final List<String> words = new ArrayList<>();
    private OnSideBarTouchListener listener;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSideBarTouchListener(List<String> tags, OnSideBarTouchListener listener) {
        this.tags = tags;
        this.listener = listener;
        words.clear();
        words.add("↑");
        words.addAll(new LinkedHashSet<>(tags));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getHeight() / (float) Math.max(words.size(), 1);
        paint.setTextSize(Math.min(cell, getWidth()) * 0.8f);
        for (int i = 0; i < words.size(); i++) {
            canvas.drawText(words.get(i), getWidth() / 2f, cell * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || words.isEmpty()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onTouchEnd();
            return true;
        }
        int index = (int) (event.getY() / getHeight() * words.size());
        String word = words.get(Math.max(0, Math.min(words.size() - 1, index)));
        listener.onTouch(word, tags.indexOf(word));
        return true;
    }
}
