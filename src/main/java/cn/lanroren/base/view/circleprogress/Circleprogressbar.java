/*
 * Draws a circular progress ring: a thick circle in the main color, thin border circles along its
 * outer and inner edges, and a sweep-gradient arc that starts at the top and grows clockwise with
 * progress. Colors and widths are read from XML attributes once in the constructor. The ring
 * geometry is recomputed from the measured width on every draw. setProgress stores the value,
 * schedules a redraw and reports either completion or the new value to an optional listener.
 */
package cn.lanroren.base.view.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import cn.lanroren.base.BaseResIds;
import cn.lanroren.base.util.DensityUtil;

public class Circleprogressbar extends View {
    /**
     * Reused for the background ring and both border circles; its color and stroke width are reset
     * before each of those draws.
     */
    private Paint paint = null;
    /**
     * Draws only the progress arc, and gets a fresh SweepGradient centered on the view in every
     * onDraw.
     */
    private Paint arcPaint = null;
    private int progress = 0;
    private int max = 100;
    /**预设渐变颜色*/
    private int[] gradientColors = null;
    /**内圆颜色*/
    private int mainColor = 0xFFDADADA;
    /**外频颜色*/
    private int borderColor = 0xFFD2D1C4;
    /**外频宽度*/
    private float borderWidth = 0.5f;
    /**主半径*/
    private int radius = 120;
    /**圆环宽*/
    private int strokeWidth;
    private RectF rectf;
    private ProgressListener progressListener = null;
    private int viewWidth;
    private int viewHeight;
    private boolean needsClear = false;
    public Circleprogressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute values are read by their index within the styleable array: 0 border color, 1
        // main color, 2 arc color, 3 ring width, 4 border width, 5 radius.
        TypedArray a = context.obtainStyledAttributes(attrs, BaseResIds.StyleableIds.Circle);
        gradientColors = new int[] { a.getColor(2, 0xFFFF9C00),a.getColor(2, 0xFFFF9C00),a.getColor(2, 0xFFFF9C00) };
        mainColor = a.getColor(1, 0xFFDADADA);
        borderColor = a.getColor(0, 0xFFD2D1C4);
        strokeWidth = (int)a.getDimension(3, DensityUtil.dipToPx(context, 15));
        radius = (int)a.getDimension(5, DensityUtil.dipToPx(context, 30));
        borderWidth = a.getDimension(4, DensityUtil.dipToPx(context, 0));
        a.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setDither(true);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);

        rectf = new RectF();
    }

    public ProgressListener getAbOnProgressListener() {
        return progressListener;
    }

    public int getMax() {
        return max;
    }
    public int getProgress() {
        return progress;
    }
    public int getRadius() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needsClear) {
            canvas.drawColor(0);
            needsClear = false;
        }
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // Recomputes radius so the stroke fits inside the width, overriding any value from XML or
        // setRadius. Example: width 200 px with strokeWidth 30 gives radius 70, so the stroke
        // spans 55 to 85 px from the center.
        radius = this.getMeasuredWidth()/2 -strokeWidth;
        paint.setColor(mainColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);

        // The border circles sit just outside and just inside the ring's stroke; strokeWidth / 2
        // is integer division, so an odd width of 15 contributes 7.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius + strokeWidth / 2+borderWidth, paint);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius - strokeWidth / 2-borderWidth, paint);

        SweepGradient shader = new SweepGradient(viewWidth / 2, viewHeight / 2, gradientColors, null);
        arcPaint.setShader(shader);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        rectf.set(viewWidth/2-radius, viewHeight/2-radius, viewWidth/2+radius, viewHeight/2+ radius);
        // Fraction of a full turn, so 25 of 100 gives a 90 degree sweep starting at -90, the top
        // of the circle.
        float sweepAngle = 360.0f * ((float) progress / (float) max);
        canvas.drawArc(rectf, -90, sweepAngle, false, arcPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes both sizes straight from the measure specs, so the view uses whatever size the
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setAbOnProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    public void setMax(int max) {
        this.max = max;
    }

    public  void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        // onComplete fires once progress reaches or passes max, and otherwise onProgress gets the
        // new value; either call runs right after invalidate, before the redraw itself.
        if (progressListener != null) {
            if (max <= this.progress) {
                progressListener.onComplete();
            } else {
                progressListener.onProgress(progress);
            }
        }
    }

    public  void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Callback for setProgress; only one of its two methods runs per call.
     */
    public interface ProgressListener {
        /**
         * 处理事件
         */
        public void onProgress(int nowProgress);

        /**
         * 完成事件
         */
        public void onComplete();

    }
}
