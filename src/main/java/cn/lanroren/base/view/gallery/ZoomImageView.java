/*
 * An image view that draws its bitmap itself through one Matrix, so the image can be pinch-zoomed
 * and dragged. onTouchEvent turns touches into a mode and a scale or offset change, then calls
 * invalidate; onDraw then runs the drawing routine for that mode. Fields scale, transX/transY and
 * scaledWidth/scaledHeight carry the last drawn scale, offset and size from one frame to the next.
 * fitToView sets minScale, which is the floor for zooming and decides whether the parent may take
 * over horizontal swipes.
 */
package cn.lanroren.base.view.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;


public class ZoomImageView extends ImageView {
    private Matrix matrix = new Matrix();
    private Bitmap bitmap;
    /**
     * The fit-to-view scale from the first draw; the allowed zoom range is minScale to four times
     * minScale.
     */
    private float minScale;
    /**
     * scaleRatio is the most recent pinch step, which is the current finger spacing divided by the
     * previous one.
     */
    private float scale, scaleRatio;
    /**
     * Distance between the two fingers at the last zoom step, or from when the second finger went
     * down.
     */
    private double lastSpacing;
    /**
     * Size of the bitmap as last drawn; drag clamping and drawZoomed compare it with the view
     * size.
     */
    private float scaledWidth;
    private float scaledHeight;
    private int viewWidth, viewHeight;
    private float touchMidX, touchMidY;
    /**
     * -1 means there is no previous point, so the first move of a drag gives a delta of zero.
     */
    private float lastX = -1, lastY = -1;
    private float deltaX, deltaY;
    // Draw modes: 1 initial fit, 2 zoom in, 3 zoom out, 4 drag
    private static final int TOUCH_GST = 1;
    private static final int TOUCH_DBT = 2;
    private static final int ZOMM_GST = 3;
    private static final int TOUCH_SGT = 4;
    private int touchMode = TOUCH_GST;
    /**
     * Screen position of the bitmap's top-left corner after the last draw.
     */
    private float transX, transY;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Straight-line distance between pointers 0 and 1, so it needs at least two pointers down.
     */
    private double spacing(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Keeps the pinch midpoint fixed on screen: with transX 0, midpoint 500 and ratio 2, x becomes
     * -500, and the point that was at 500 is still at 500. The axis is centered while the previous
     * drawn size is smaller than the view. Otherwise it is clamped so the image covers the view
     * edge to edge.
     */
    private void drawZoomed(Canvas canvas) {
        matrix.reset();
        matrix.postScale(scale, scale);
        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        float x, y;
        if (this.scaledWidth < viewWidth) {
            x = (viewWidth - scaledWidth) / 2;
        } else {
            x = transX * scaleRatio + touchMidX * (1 - scaleRatio);
            if (x > 0) {
                x = 0;
            } else if (viewWidth - x > scaledWidth) {
                x = viewWidth - scaledWidth;
            }
        }
        if (this.scaledHeight < viewHeight) {
            y = (viewHeight - scaledHeight) / 2;
        } else {
            y = transY * scaleRatio + touchMidY * (1 - scaleRatio);
            if (y > 0) {
                y = 0;
            } else if (viewHeight - y > scaledHeight) {
                y = viewHeight - scaledHeight;
            }
        }
        matrix.postTranslate(x, y);
        transX = x;
        transY = y;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    /**
     * Applies the deltas already clamped in onTouchEvent, with the scale unchanged.
     */
    private void drawDragged(Canvas canvas) {
        matrix.reset();
        float x = transX + deltaX;
        float y = transY + deltaY;

        matrix.postScale(scale, scale);
        matrix.postTranslate(x, y);
        transX = x;
        transY = y;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    private void computeMidpoint(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        touchMidX = (x + x1) / 2;
        touchMidY = (y + y1) / 2;
    }

    /**
     * Both branches use the smaller of the two view/bitmap ratios and center along the other axis.
     * Example: a 400x300 bitmap in a 1080x1920 view gives ratios 2.7 and 6.4, so the scale is 2.7
     * and dy is (1920-810)/2 = 555.
     */
    private void fitToView(Canvas canvas) {
        if (bitmap != null) {
            matrix.reset();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {

                if ((float) viewWidth / bitmapWidth > (float) viewHeight / bitmapHeight) {
                    scale = (float) viewHeight / (float) bitmapHeight;
                    matrix.postScale(scale, scale);
                    float dx = (viewWidth - bitmapWidth * scale) / 2;
                    matrix.postTranslate(dx, 0);
                    transX = dx;
                    minScale = scale;
                } else {
                    scale = (float) viewWidth / (float) bitmapWidth;
                    matrix.postScale(scale, scale);
                    float dy = (viewHeight - bitmapHeight * scale) / 2;
                    matrix.postTranslate(0, dy);
                    transY = dy;
                    minScale = scale;
                }
                scaledWidth = bitmapWidth * minScale;
                scaledHeight = bitmapHeight * minScale;
            } else {
                if ((float) bitmapWidth / viewWidth > (float) bitmapHeight / viewHeight) {
                    scale = (float) viewWidth / (float) bitmapWidth;
                    matrix.postScale(scale, scale);
                    float dy = (viewHeight - bitmapHeight * scale) / 2;
                    matrix.postTranslate(0, dy);
                    transY = dy;
                    minScale = scale;
                } else {
                    scale = (float) viewHeight / (float) bitmapHeight;
                    matrix.postScale(scale, scale);
                    float dx = (viewWidth - bitmapWidth * scale) / 2;
                    matrix.postTranslate(dx, 0);
                    transX = dx;
                    minScale = scale;
                }
                scaledWidth = bitmapWidth * minScale;
                scaledHeight = bitmapHeight * minScale;
            }
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (touchMode) {
            // After fitting, the case falls into default, which draws the bitmap again with the
            // matrix that was just set.
            case TOUCH_GST:fitToView(canvas);
            default:
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, matrix, null);
                }
                break;
            case TOUCH_DBT:
            case ZOMM_GST:
                drawZoomed(canvas);
                break;
            case TOUCH_SGT:drawDragged(canvas);
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The size is recorded only when the layout actually changed; fitToView and all
            // clamping rely on it.
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At the fitted scale the parent may intercept touches, so a pager can take swipes; once
        // zoomed, the view keeps the gesture.
        if (minScale == scale) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                lastX = -1;
                lastY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            if (event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    if (lastX == -1 && lastY == -1) {
                        lastX = x;
                        lastY = y;
                    }
                    touchMode = TOUCH_SGT;
                    deltaX = x - lastX;
                    deltaY = y - lastY;
                    // A move is dropped whole on an axis if it would pull an image edge inside the
                    // view. With a centered image at transY 555, any small vertical delta leaves
                    // transY+deltaY above 0, so vertical dragging is ignored.
                    if (transX + deltaX > 0) {
                        deltaX = 0;
                    } else if (viewWidth - (transX + deltaX) > scaledWidth) {
                        deltaX = 0;
                    }
                    if (transY + deltaY > 0) {
                        deltaY = 0;
                    } else if (viewHeight - (transY + deltaY) > scaledHeight) {
                        deltaY = 0;
                    }
                    invalidate();
                    lastX = x;
                    lastY = y;
                } else if (event.getPointerCount() == 2) {
                    computeMidpoint(event);
                    double distance = spacing(event);
                    if (distance > lastSpacing) {
                        touchMode = TOUCH_DBT;
                    } else {
                        touchMode = ZOMM_GST;
                    }
                    // Example: minScale 0.5, scale 1.9 and ratio 1.2 give 2.28, which is clamped
                    // to 2.0. The lower clamp to minScale means pinching out never shrinks the
                    // image below the fitted size.
                    if ((touchMode == TOUCH_DBT && scale < minScale * 4)
                    || (touchMode == ZOMM_GST && scale > minScale * 0.5f)) {
                        scaleRatio = (float) (distance / lastSpacing);
                        scale *= scaleRatio;
                        if (scale > minScale * 4) {
                            scale = minScale * 4;
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        invalidate();
                        // The spacing baseline moves only when a zoom step is taken, so small
                        // movements add up until the scale limit allows a step.
                        lastSpacing = distance;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Sets the spacing baseline when the second finger lands, so the first pinch step
                // compares against the starting distance.
                if (event.getPointerCount() == 2) {
                    lastSpacing = spacing(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted. Resetting the last point makes
                // the remaining finger start a new drag with no jump.
                if (event.getPointerCount() == 2) {
                    lastX = -1;
                    lastY = -1;
                }
                break;
            default:
                break;
        }
        // Accepting every event keeps the whole gesture, including later moves and pointer events,
        // coming to this view.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }
}
