/*
 * A touch drawing surface that paints a base bitmap and, on top of it, a list of stored shapes,
 * each a DrawAction holding a Path and the Paint it was drawn with. onTouchEvent maps each event
 * back through the inverse of the canvas scale, records the finger point, and passes the event to
 * a per-tool handler. Handlers set an anchor on ACTION_DOWN, request redraws while moving, and on
 * ACTION_UP append a finished DrawAction to drawnPathList. onDraw draws the bitmap, then every
 * stored action, then, while isDrawing is set, a live preview of the current tool's shape. Callers
 * supply the bitmap, the paints and both action lists through setters, and getBitmap flattens the
 * stored actions onto a copy of the bitmap.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.ImageUtils;

import java.util.List;

public class DrawingView extends View {

    /**
     * Touch slop divided by this is the minimum move, in either axis, before a line or arrow
     * preview appears or a pen point is accepted; a slop of 24 px gives 8 px.
     */
    private static final float TOUCH_TOLERANCE_DIVISOR = 3;
    /**
     * The arrowhead length is the line size times ARROWHEAD_STROKE_RATIO, and its half-base is
     * that length divided by this; a 3 dp line size gives a 15 dp long head with a 5 dp half-base.
     */
    private static final float ARROWHEAD_WIDTH_LENGTH_RATIO = 3;
    private static final float ARROWHEAD_STROKE_RATIO = 5;
    /**
     * Indexed by selectedLineSize; here it is read only to size arrowheads.
     */
    private static final float[] lineSizesDp = Constants.DRAWING_LINE_SIZES_DP;

    private Paint mPaint;
    private Paint mArrowheadPaint;
    private Paint mErasePaint;
    private Paint mGenericPaint;
    /**
     * An index into lineSizesDp, not a size; a value outside that array's bounds fails the next
     * time arrowhead sizes are computed.
     */
    private int selectedLineSize = 1;
    private float touchTolerance;
    private DrawingTool currentTool;
    /**
     * Set by clearDrawing and consumed by the next onDraw that has a bitmap, which empties both
     * action lists there.
     */
    private boolean isDoClearCanvas = false;
    /**
     * Stays true once clearDrawing has run, so isDrawingModified still reports a change after
     * everything was wiped.
     */
    private boolean drawingWasCleared = false;
    private boolean isDrawing = false;

    /**
     * Anchor of the current gesture: the press point for shapes, the first corner for a triangle,
     * and for the pen the last accepted point, which moves forward as the stroke grows.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Latest finger position in unscaled bitmap coordinates; the square tool replaces it with the
     * snapped corner.
     */
    private float mx;
    private float my;
    private float arrowheadLength;
    private float arrowheadWidth;
    private float canvasScaleX = 1;
    private float canvasScaleY = 1;
    private Bitmap mBitmap;
    private boolean isErasing;

    /**
     * Neither list is created in this class, so setDrawnPathList, and setRemovedPathList before a
     * clear, must run before drawing with a bitmap or finishing a gesture.
     */
    private List<DrawAction> drawnPathList;
    private List<DrawAction> removedPathList;
    /**
     * The pen keeps two paths per stroke: tmpSavePath holds the smoothed curve stored on
     * ACTION_UP, and tmpDrawPath is the preview drawn while the finger is down.
     */
    private Path tmpSavePath;
    private Path tmpDrawPath;
    /**
     * matrix holds the current canvas scale and invertedMatrix its inverse, which turns touch
     * coordinates back into bitmap coordinates.
     */
    private Matrix matrix = new Matrix();
    private Matrix invertedMatrix = new Matrix();

    public DrawingView(Context context) {
        super(context);
        init(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /*
    Initialise the touch tolerance, arrowhead size and a default paint object for drawing
     */
    private void init(Context context) {
        touchTolerance = getTouchTolerance(context);
        updateArrowSize();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mGenericPaint = new Paint(Paint.DITHER_FLAG);
        mGenericPaint.setAntiAlias(true);
        mGenericPaint.setDither(true);
    }

    private void updateArrowSize(){
        arrowheadLength = getArrowheadLengthPx();
        arrowheadWidth = getArrowheadWidthPx();
    }

    private float getArrowheadLengthPx(){
        float thisSize = lineSizesDp[selectedLineSize];
        return ImageUtils.convertDpToPixel(thisSize * ARROWHEAD_STROKE_RATIO);
    }

    private float getArrowheadWidthPx(){
        float thisSize = lineSizesDp[selectedLineSize];
        return ImageUtils.convertDpToPixel(thisSize * ARROWHEAD_STROKE_RATIO/ARROWHEAD_WIDTH_LENGTH_RATIO);
    }

    private float getTouchTolerance(Context context) {
        return ViewConfiguration.get(context).getScaledTouchSlop() / TOUCH_TOLERANCE_DIVISOR;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The inverse matrix is refreshed only here, so touches are mapped with the scale of the
        // most recent draw; when both factors are exactly 1, the canvas, the matrices and touch
        // mapping are all left alone.
        if(canvasScaleX != 1 || canvasScaleY != 1) {
            canvas.scale(canvasScaleX, canvasScaleY);
            matrix.setScale(canvasScaleX, canvasScaleY);
            matrix.invert(invertedMatrix);
        }

        // While no bitmap is set nothing is drawn at all: no stored actions and no live preview.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mGenericPaint);

            // The clear happens here rather than in clearDrawing; this frame shows only the
            // bitmap, and invalidate requests a fresh frame drawn from the emptied lists.
            if (isDoClearCanvas) {
                removedPathList.clear();
                drawnPathList.clear();
                isDoClearCanvas = false;
                invalidate();
                return;
            }

            // Stored actions are replayed in insertion order, so later shapes cover earlier ones,
            // and arrows add their head with its own paint.
            for (DrawAction drawAction : drawnPathList) {
                canvas.drawPath(drawAction.path, drawAction.paint);
                if(drawAction.arrowheadPath != null)
                    canvas.drawPath(drawAction.arrowheadPath, drawAction.arrowheadPaint);
            }

            // isDrawing is true only between a press and its release, so the preview shows the
            // gesture in progress, which is not yet in drawnPathList.
            if (isDrawing) {
                switch (currentTool) {
                    case LINE:
                        onDrawLine(canvas);
                        break;
                    case ARROW:
                        onDrawArrow(canvas);
                        break;
                    case PEN:
                        onDrawPen(canvas);
                        break;
                    case RECTANGLE:
                        onDrawRectangle(canvas);
                        break;
                    case SQUARE:
                        onDrawSquare(canvas);
                        break;
                    case CIRCLE:
                        onDrawCircle(canvas);
                        break;
                    case TRIANGLE:
                        onDrawTriangle(canvas);
                        break;
                }
            }

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The event's coordinates are mapped in place through the inverse scale, so every tool
        // works in the bitmap's own coordinate space and getBitmap can draw stored paths without
        // conversion.
        if(canvasScaleX != 1 || canvasScaleY != 1)
            event.transform(invertedMatrix);

        mx = event.getX();
        my = event.getY();

        switch (currentTool) {
            case LINE:
                onTouchEventLine(event);
                break;
            case ARROW:
                onTouchEventArrow(event);
                break;
            case PEN:
                onTouchEventPen(event);
                break;
            case RECTANGLE:
                onTouchEventRectangle(event);
                break;
            case SQUARE:
                onTouchEventSquare(event);
                break;
            case CIRCLE:
                onTouchEventCircle(event);
                break;
            case TRIANGLE:
                onTouchEventTriangle(event);
                break;
        }

        // Returning true for every event keeps this view receiving the ACTION_MOVE and ACTION_UP
        // of a gesture it saw start.
        return true;
    }

    private void onDrawLine(Canvas canvas){
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        // The line is previewed only once the finger passes touchTolerance in x or y.
        if (dx >= touchTolerance || dy >= touchTolerance) {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
        }
    }

    private void onTouchEventLine(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                // ACTION_UP stores the line whatever its length, so a tap without movement stores
                // a zero-length line.
                Path linePath = new Path();
                linePath.moveTo(mStartX, mStartY);
                linePath.lineTo(mx, my);
                DrawAction drawAction = new DrawAction(linePath, mPaint, null, null);
                drawnPathList.add(drawAction);
                invalidate();
                break;
        }
    }

    private void onDrawArrow(Canvas canvas){
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        if (dx >= touchTolerance || dy >= touchTolerance) {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
            canvas.drawPath(renderAndReturnArrowHead(), mArrowheadPaint);

        }
    }

    private void onTouchEventArrow(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path linePath = new Path();
                linePath.moveTo(mStartX, mStartY);
                linePath.lineTo(mx, my);
                // The head is built from the release point; the shaft is stored with mPaint and
                // the head with mArrowheadPaint.
                DrawAction drawAction = new DrawAction(linePath, mPaint, renderAndReturnArrowHead(), mArrowheadPaint);
                drawnPathList.add(drawAction);
                invalidate();
                break;
        }
    }

    private Path renderAndReturnArrowHead(){

        // theta is the line's direction measured from straight down toward +x, and 180 - theta
        // turns the upward-built head onto that direction; a line drawn to the right gives theta
        // 90 and a 90° clockwise rotation about the finger point.
        double theta = calculateAngle(mStartX, mStartY, mx, my);
        float rotation = (float)(180 - theta);
        Path ret = new Path();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, mx, my);

        // The head is built pointing up, with its tip arrowheadLength above (mx, my) and base
        // corners arrowheadWidth to either side, so after rotation the tip lies beyond the line's
        // end.
        ret.moveTo(mx, my-arrowheadLength);
        ret.lineTo(mx-arrowheadWidth, my);

        ret.moveTo(mx, my-arrowheadLength);   // dup
        ret.lineTo(mx+arrowheadWidth, my);
        ret.lineTo(mx-arrowheadWidth, my);
        ret.transform(matrix);

        return ret;
    }

    private void onDrawPen(Canvas canvas) {
        // The erase paint replaces the line paint whenever erase mode is on.
        Paint tmpMpaint = (isErasing) ? mErasePaint : mPaint;

        if(tmpDrawPath != null){
            drawPen(tmpDrawPath);
            // The preview gets a straight segment to the latest accepted point on every redraw, so
            // it can differ slightly from the smoothed stroke that is finally stored.
            tmpDrawPath.lineTo(mStartX, mStartY);
            canvas.drawPath(tmpDrawPath, tmpMpaint);
        }
    }

    private void onTouchEventPen(MotionEvent event) {
        Paint tmpMpaint = (isErasing) ? mErasePaint : mPaint;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                // A fresh pair of paths starts each stroke, both beginning at the press point.
                tmpSavePath =  new Path();
                tmpSavePath.moveTo(mx,my);
                tmpDrawPath = new Path();
                tmpDrawPath.moveTo(mx, my);

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the saved path grows on a move; drawPen also advances the anchor once the
                // finger has moved far enough.
                drawPen(tmpSavePath);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                // Each quadTo ends at a midpoint short of the last accepted point, so this final
                // lineTo reaches that point.
                tmpSavePath.lineTo(mStartX, mStartY);
                Path penPath = new Path();
                // addPath copies the geometry, so resetting tmpSavePath below leaves the stored
                // stroke intact.
                penPath.addPath(tmpSavePath);

                // The action keeps a reference to the Paint object rather than a copy, so changing
                // that object later changes how this stroke renders.
                DrawAction drawAction = new DrawAction(penPath, tmpMpaint, null, null);

                drawnPathList.add(drawAction);
                tmpSavePath.reset();
                invalidate();
                break;
        }
    }

    private void drawPen(Path path) {
        if(path != null) {
            float dx = Math.abs(mx - mStartX);
            float dy = Math.abs(my - mStartY);
            if (dx >= touchTolerance || dy >= touchTolerance) {
                // The previous point becomes the control point and the curve ends midway to the
                // finger; from (10,10) to a finger at (20,14) with a tolerance of 8, dx is 10, so
                // quadTo(10,10,15,12) runs and the anchor moves to (20,14).
                path.quadTo(mStartX, mStartY, (mx + mStartX) / 2, (my + mStartY) / 2);
                mStartX = mx;
                mStartY = my;
            }
        }
    }

    /**
     * Triangle state outlives single gestures; setActiveTool zeroes countTouch through reset,
     * which drops a half-finished triangle.
     */
    int countTouch = 0;
    /**
     * The base end fixed by the first release, reused by the second gesture's preview and by the
     * stored path.
     */
    float basexTriangle = 0;
    float baseyTriangle = 0;

    private void onDrawTriangle(Canvas canvas){
        // Before the base is done the preview is the segment from the first press; during the
        // second gesture it is the base plus lines from the finger to both base ends.
        if(countTouch < 3){
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
        }else if(countTouch == 3){
                canvas.drawLine(mStartX, mStartY, basexTriangle, baseyTriangle, mPaint);
                canvas.drawLine(mx, my, mStartX, mStartY, mPaint);
                canvas.drawLine(mx, my, basexTriangle, baseyTriangle, mPaint);
        }
    }

    /**
     * A triangle takes two gestures, and each DOWN and each UP increments countTouch. The first UP
     * (count 2) records the base end. The second DOWN (count 3) previews the base and lines from the finger to
     * both base ends. The second UP (count 4) stores the base and those two lines and restarts the cycle.
     */
    private void onTouchEventTriangle(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                countTouch++;
                if(countTouch == 1){
                    isDrawing = true;
                    mStartX = mx;
                    mStartY = my;
                }else if(countTouch == 3){
                    isDrawing = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                countTouch++;
                isDrawing = false;
                Path trianglePath = new Path();
                if(countTouch < 3){
                    basexTriangle = mx;
                    baseyTriangle = my;

                    trianglePath.moveTo(mStartX, mStartY);
                    trianglePath.lineTo(mx, my);
                }else{
                    trianglePath.moveTo(mStartX, mStartY);
                    trianglePath.lineTo(basexTriangle, baseyTriangle);

                    // The apex is the release point of the second gesture, joined to both base
                    // ends.
                    trianglePath.moveTo(mx, my);
                    trianglePath.lineTo(mStartX, mStartY);

                    trianglePath.moveTo(mx, my);
                    trianglePath.lineTo(basexTriangle, baseyTriangle);

                    DrawAction drawAction = new DrawAction(trianglePath, mPaint, null, null);
                    drawnPathList.add(drawAction);
                    countTouch = 0;
                }
                invalidate();
                break;
        }
    }

    private void onDrawCircle(Canvas canvas){
        // The oval is inscribed in the box spanned by the press point and the finger, so dragging
        // out a square box gives a circle.
        canvas.drawOval(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), mPaint);
    }

    private void onTouchEventCircle(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path circlePath = new Path();
                circlePath.addOval(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                DrawAction drawAction = new DrawAction(circlePath, mPaint, null, null);
                drawnPathList.add(drawAction);
                invalidate();
                break;
        }
    }

    /**
     * Straight-line distance between two points; (0,0) to (3,4) gives 5.
     */
    private float calculateRadius(float startX, float startY, float endX, float endY) {
        return (float)(Math.sqrt(Math.pow(startX - endX, 2) + Math.pow(startY - endY, 2)));
    }

    private void onDrawRectangle(Canvas canvas){
        canvas.drawRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), mPaint);
    }

    private void onTouchEventRectangle(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path rectPath = new Path();
                rectPath.addRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                DrawAction drawAction = new DrawAction(rectPath, mPaint, null, null);

                drawnPathList.add(drawAction);
                invalidate();
                break;
        }
    }

    /**
     * The four edge getters order the press point and the finger so that left ≤ right and top ≤
     * bottom in any drag direction; pressing at (50,80) and dragging to (20,100) gives left 20,
     * top 80, right 50, bottom 100.
     */
    private float getRectangleRight() {
        return Math.max(mStartX, mx);
    }

    private float getRectangleLeft() {
        return Math.min(mStartX, mx);
    }

    private float getRectangleBottom() {
        return Math.max(mStartY, my);
    }

    private float getRectangleTop() {
        return Math.min(mStartY, my);
    }

    private void onDrawSquare(Canvas canvas){
        // The square reuses the rectangle preview; adjustSquare has already snapped the finger
        // point to a square corner.
        onDrawRectangle(canvas);
    }

    private void onTouchEventSquare(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Snapping on each move keeps the preview square as well as the stored shape.
                adjustSquare(mx, my);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                adjustSquare(mx, my);
                Path rectPath = new Path();
                rectPath.addRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                DrawAction drawAction = new DrawAction(rectPath, mPaint, null, null);
                drawnPathList.add(drawAction);
                invalidate();
                break;
        }
    }

    private void adjustSquare(float tx, float ty) {
        // The side is the larger of the two drag distances, and the corner goes on the same side
        // of the anchor as the finger; from (100,100), a finger at (70,160) gives side 60 and
        // corner (40,160).
        float sideLength = Math.max(Math.abs(mStartX - tx), Math.abs(mStartY - ty));
        mx = (mStartX - tx < 0) ? mStartX + sideLength : mStartX - sideLength;
        my = (mStartY - ty < 0) ? mStartY + sideLength : mStartY - sideLength;
    }

    // Angle of the line from (px1, py1) to (px2, py2) in degrees, normalized to [0, 360)
    private double calculateAngle(double px1,double py1, double px2,double py2){
        // The x difference is passed as atan2's first argument, so 0° is straight down and 90°
        // points to +x; a leftward line gives -90, ceil(0.25) is 1, and the result is 270.
        double radians = Math.atan2(px2 - px1, py2 - py1);
        double degrees = Math.toDegrees(radians);
        double normalized = degrees + Math.ceil( -degrees / 360 ) * 360;
        return normalized;
    }

    private void reset(){
        // Only the triangle counter carries over between gestures; the other tools restart from
        // their own ACTION_DOWN.
        countTouch = 0;
    }

    public void setEraseMode(boolean isToErase){
        // Passing false leaves erase mode as it was; only setActiveTool with a tool other than
        // ERASER turns it off.
        if(isToErase){
            isErasing = true;
            currentTool = DrawingTool.PEN;
        }
    }

    public void setActiveTool(DrawingTool newTool) {
        currentTool = newTool;
        // Choosing ERASER keeps whatever erase state is already set.
        if(!newTool.equals(DrawingTool.ERASER))
            isErasing = false;
        reset();
    }

    public DrawingTool getActiveTool(){ return currentTool; }

    public void setSelectedLineSize(int newSize){
        // The arrowhead size is recomputed at once, so the next arrow matches the new line size.
        selectedLineSize = newSize;
        updateArrowSize();
    }

    public int getSelectedLineSize(){
        return selectedLineSize;
    }

    public void clearDrawing() {

        // The lists are emptied on the next onDraw, not here, and only once a bitmap is set.
        isDoClearCanvas = true;
        invalidate();
        drawingWasCleared = true;
    }

    /**
     * Callers must have set a bitmap first; the result is a mutable ARGB_8888 copy with every
     * stored action drawn at bitmap scale, without the preview or the canvas scale.
     */
    public Bitmap getBitmap() {
        // Create a copy of the base image.
        Bitmap ret = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Create a new canvas for drawing on top of the ret bitmap.
        Canvas canvas = new Canvas(ret);

        // Draw the drawn paths on top of the bitmap.
        for (DrawAction drawAction : drawnPathList) {
            canvas.drawPath(drawAction.path, drawAction.paint);
            if(drawAction.arrowheadPath != null)
                canvas.drawPath(drawAction.arrowheadPath, drawAction.arrowheadPaint);
        }

        return ret;
    }

    public void setDrawingBitmap(Bitmap bitmap) {
        // Nothing, not even stored actions, is drawn until a bitmap is set; this setter does not
        // itself trigger a redraw.
        mBitmap = bitmap;
    }

    public List<DrawAction> getDrawnPathList() {
        // Returns the live list, so changes made through it appear on the next redraw.
        return drawnPathList;
    }

    public void setDrawnPathList(List<DrawAction> drawActions) {
        drawnPathList = drawActions;
        invalidate();
    }

    public List<DrawAction> getRemovedPathList() {
        return removedPathList;
    }

    public void setRemovedPathList(List<DrawAction> removedPathList) {
        this.removedPathList = removedPathList;
        invalidate();
    }

    public PointF getCanvasScale() {
        // A new PointF is built on each call, so changing it does not affect the view's scale.
        return new PointF(canvasScaleX, canvasScaleY);
    }
    public void setCanvasScale(float scaleX, float scaleY) {
        // No redraw or inverse-matrix update happens here; touches keep the old mapping until the
        // next onDraw.
        canvasScaleX = scaleX;
        canvasScaleY = scaleY;
    }

    public Paint getPaint() {
        return mPaint;
    }
    public Paint getArrowheadPaint() { return mArrowheadPaint; }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }
    public void setArrowheadPaint(Paint paint) { mArrowheadPaint = paint; }

    public Paint getErasePaint() {
        return mErasePaint;
    }

    public void setErasePaint(Paint paint) {
        mErasePaint = paint;
    }

    public boolean isDrawingModified() {
        // A null or empty list counts as modified only if clearDrawing was called; any stored
        // action counts as modified.
        if (drawnPathList == null || drawnPathList.isEmpty()) {
            return drawingWasCleared;
        } else {
            return true;
        }
    }

    /**
     * One finished stroke or shape; the arrowhead fields are null except for arrows, and onDraw
     * and getBitmap skip the head when they are.
     */
    public static class DrawAction {
        Path path;
        Paint paint;
        Path arrowheadPath;
        Paint arrowheadPaint;

        DrawAction(Path path, Paint paint, Path arrowheadPath, Paint arrowheadPaint) {
            this.path = path;
            this.paint = paint;
            this.arrowheadPath = arrowheadPath;
            this.arrowheadPaint = arrowheadPaint;
        }
    }

}
