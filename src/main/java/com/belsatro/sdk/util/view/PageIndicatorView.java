/*
 * Draws pageCount dots in a horizontally centred row, with the dot at selectedPage fully opaque.
 * Changing the page count remeasures and redraws. Changing the selection or colour only redraws,
 * since the size depends on the count alone.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Row of dots, one per page; the dot of the selected page is drawn solid, the others faded.
 */
public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotSize = BelsatroUtil.view().dpToPx(8);
    private final int dotSpacing = BelsatroUtil.view().dpToPx(6);

    private int pageCount = 0;
    private int selectedPage = 0;
    private int color = Color.WHITE;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        requestLayout();
        invalidate();
    }

    public void selectPage(int page) {
        this.selectedPage = page;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 3 pages this is 3 * dotSize + 2 * dotSpacing plus horizontal padding. The max keeps
        // 0 pages from producing a negative gap.
        int width = pageCount * dotSize + Math.max(pageCount - 1, 0) * dotSpacing + getPaddingLeft() + getPaddingRight();
        int height = dotSize + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotSize / 2f;
        float totalWidth = pageCount * dotSize + Math.max(pageCount - 1, 0) * dotSpacing;
        // The row is centred in the full view width, with padding not subtracted. x starts at the
        // centre of the first dot.
        float x = (getWidth() - totalWidth) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(color);
            // A selectedPage outside 0..pageCount-1 leaves every dot faded.
            paint.setAlpha(i == selectedPage ? 255 : 90);
            canvas.drawCircle(x, y, radius, paint);
            x += dotSize + dotSpacing;
        }
    }
}
