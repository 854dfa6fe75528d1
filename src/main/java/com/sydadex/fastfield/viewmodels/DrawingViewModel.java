/*
 * Holds the state of a drawing screen as LiveData for views to observe: the active tool, three
 * Paint objects (main, arrowhead, eraser), the base image and drawing bitmap, the drawn and undone
 * action lists, the line size index and the erase flag. Tool, color and size changes rebuild the
 * paints from currentPaintColor, currentPaintAlpha, currentPaintStyle and currentStrokeWidth,
 * rebuilding the arrowhead paint after the main paint because it is copied from it. undoLast and
 * redoUndo move actions between the two lists as a pair of stacks. The plain int color, alpha and
 * style setters only store a field until the next rebuild.
 */
package com.sydadex.fastfield.viewmodels;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.views.DrawingView;

import java.util.ArrayList;
import java.util.List;

public class DrawingViewModel extends AndroidViewModel {

    /**
     * Starts as DEFAULT_TOOL and is never set to null here, which initPaint relies on when it
     * calls equals on its value.
     */
    private final MutableLiveData<DrawingTool> mActiveTool;
    private final MutableLiveData<Paint> mPaint;
    private final MutableLiveData<Paint> mArrowheadPaint;
    private final MutableLiveData<Paint> mErasePaint;
    private final MutableLiveData<Bitmap> baseImage;
    private final MutableLiveData<Bitmap> drawingBitmap;
    /**
     * Actions drawn so far, in order; the last element is the one undoLast takes back.
     */
    private final MutableLiveData<List<DrawingView.DrawAction>> drawnPathList;
    /**
     * Actions taken back by undo, used as a stack; redoUndo restores the last element first.
     */
    private final MutableLiveData<List<DrawingView.DrawAction>> removedPathList;
    /**
     * An index into lineSizesDp, not a width; the default 1 selects the second entry.
     */
    private final MutableLiveData<Integer> selectedLineSize;
    private final MutableLiveData<Boolean> isErasing;

    /**
     * Resource ids of the checked tool, line and color menu items, stored with the drawing state
     * so a recreated view can read them back.
     */
    private int activeToolMenuItem = R.id.drawing_tool_arrow;
    public static final int DEFAULT_TOOL_MENU_ITEM = R.id.drawing_tool_arrow;

    private int activeLineMenuItem = R.id.drawing_line_2;
    public static final int DEFAULT_LINE_MENU_ITEM = R.id.drawing_line_2;

    private int activeColorsMenuItem = R.id.drawing_color_red;
    public static final int DEFAULT_COLORS_MENU_ITEM = R.id.drawing_color_red;

    public static final int DEFAULT_PAINT_COLOR = Color.RED; //currentPaint Color

    public static final int DEFAULT_LINE_SIZE = 1;
    private static final int DEFAULT_PAINT_ALPHA = 255;
    /**
     * Alpha used for highlighting; initPaint also treats this exact value as the signal to draw
     * with a 1 px stroke.
     */
    private static final int TRANSPARENT_PAINT_ALPHA = 95;

    public static final DrawingTool DEFAULT_TOOL = DrawingTool.ARROW;
    private static final Paint.Style DEFAULT_PAINT_STYLE = Paint.Style.FILL_AND_STROKE;
    /**
     * Stroke widths in dp, indexed by selectedLineSize and converted to pixels in updateStroke.
     */
    private static final float[] lineSizesDp = Constants.DRAWING_LINE_SIZES_DP;

    private Point initialBaseImageSize;

    /**
     * Pixel width derived from the selected line size; initPaint and initErasePaint read it, so it
     * must be updated before they run.
     */
    private float currentStrokeWidth;
    private int currentPaintColor;

    private int currentPaintAlpha;
    private Paint.Style currentPaintStyle;

    public DrawingViewModel(@NonNull Application application) {
        super(application);

        mActiveTool = new MutableLiveData<>(DEFAULT_TOOL);

        mPaint = new MutableLiveData<>();
        mArrowheadPaint = new MutableLiveData<>();
        mErasePaint = new MutableLiveData<>();

        baseImage = new MutableLiveData<>();
        drawingBitmap = new MutableLiveData<>();

        drawnPathList = new MutableLiveData<>();
        removedPathList = new MutableLiveData<>();

        selectedLineSize = new MutableLiveData<>(DEFAULT_LINE_SIZE);
        isErasing = new MutableLiveData<>(false);

        currentPaintColor = DEFAULT_PAINT_COLOR;
        currentPaintAlpha = DEFAULT_PAINT_ALPHA;
        currentPaintStyle = DEFAULT_PAINT_STYLE;

        // Order matters: updateStroke needs selectedLineSize already set, initPaint reads
        // mActiveTool and currentStrokeWidth, and initArrowheadPaint copies the Paint that
        // initPaint has just stored.
        updateStroke();
        initPaint();
        initArrowheadPaint();
        initErasePaint();
    }

    private void initPaint(){
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setColor(currentPaintColor);
        paint.setAlpha(currentPaintAlpha);
        paint.setStyle(currentPaintStyle);

        // Rectangles, which the highlighter also draws with, get sharp miter corners; every other
        // tool gets rounded joins.
        if (mActiveTool.getValue().equals(DrawingTool.RECTANGLE)) paint.setStrokeJoin(Paint.Join.MITER);
        else paint.setStrokeJoin(Paint.Join.ROUND);

        paint.setStrokeCap(Paint.Cap.ROUND);

        // The highlighter alpha doubles as a switch: at alpha 95 the stroke is 1 px whatever line
        // size is chosen, while any other alpha uses currentStrokeWidth.
        if (currentPaintAlpha != TRANSPARENT_PAINT_ALPHA) paint.setStrokeWidth(currentStrokeWidth);
        else paint.setStrokeWidth(1f);

        mPaint.setValue(paint);
    }

    private void initArrowheadPaint(){
        // Copies every setting of the main paint, including color and alpha, then forces a solid
        // fill so arrowheads draw as filled shapes; it must run after initPaint or it copies a
        // stale paint.
        Paint paint = new Paint(mPaint.getValue());

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);

        mArrowheadPaint.setValue(paint);
    }

    private void initErasePaint(){
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStrokeWidth(currentStrokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR mode turns the stroked pixels fully transparent on the bitmap it draws to, so
        // erasing removes marks instead of painting over them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setAlpha(0);
        paint.setStyle(Paint.Style.STROKE);

        mErasePaint.setValue(paint);
    }

    /**
     * Rebuilds the main and arrowhead paints but not the eraser paint, which only
     * setSelectedLineSize and setEraseMode(true) rebuild.
     */
    private void refreshPaint(){
        updateStroke();
        initPaint();
        initArrowheadPaint();
    }

    private void updateStroke(){
        // selectedLineSize must hold a valid index into lineSizesDp; the default 1 reads
        // lineSizesDp[1] and converts that dp value to pixels.
        currentStrokeWidth = ImageUtils.convertDpToPixel(lineSizesDp[selectedLineSize.getValue()]);
    }

    public LiveData<DrawingTool> getActiveTool() {
        return mActiveTool;
    }

    public void setActiveTool(DrawingTool selectedTool){
        switch (selectedTool){
            // Pan and zoom changes only the tool and leaves every paint as it was.
            case PANZOOM:
                mActiveTool.setValue(DrawingTool.PANZOOM);
                break;
            case PEN:
                // setPaintTransparent and setPaintFillOn each rebuild the paint while the old tool
                // is still active; refreshPaint after the tool change rebuilds it again so the
                // stroke join matches the new tool.
                this.setPaintTransparent(false);
                this.setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.PEN);
                this.refreshPaint();
                break;
            case LINE:
                this.setPaintTransparent(false);
                this.setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.LINE);
                this.refreshPaint();
                break;
            case CIRCLE:
                this.setPaintTransparent(false);
                this.setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.CIRCLE);
                this.refreshPaint();
                break;
            case RECTANGLE:
                this.setPaintTransparent(false);
                this.setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.RECTANGLE);
                this.refreshPaint();
                break;
            case ARROW:
                this.setPaintTransparent(false);
                this.setPaintFillOn(true);
                mActiveTool.setValue(DrawingTool.ARROW);
                this.refreshPaint();
                break;
            case HIGHLIGHTER:
                // Highlighter means alpha 95 with fill, so initPaint picks a 1 px stroke;
                // observers of getActiveTool then see RECTANGLE, not HIGHLIGHTER.
                this.setPaintTransparent(true);
                this.setPaintFillOn(true);
                mActiveTool.setValue(DrawingTool.RECTANGLE); // the highlighter draws with the rectangle tool
                this.refreshPaint();
                break;
            case ERASER:
                // The eraser leaves mActiveTool unchanged, so the previous drawing tool stays
                // reported while erasing.
                this.setEraseMode(true);
                break;
            default:
                break;
        }

        // Choosing any tool other than the eraser, pan and zoom included, turns erase mode off.
        if (!selectedTool.equals(DrawingTool.ERASER)) isErasing.setValue(false);
    }

    public LiveData<Paint> getPaint() {
        return mPaint;
    }

    public void setPaint(Paint newPaint){
        mPaint.setValue(newPaint);
    }

    public LiveData<Paint> getArrowheadPaint() {
        return mArrowheadPaint;
    }

    public void setArrowheadPaint(Paint newPaint){
        mArrowheadPaint.setValue(newPaint);
    }

    public LiveData<Paint> getErasePaint() {
        return mErasePaint;
    }

    public void setErasePaint(Paint newErasePaint){
        mErasePaint.setValue(newErasePaint);
    }
    
    public LiveData<Bitmap> getBaseImage(){
        return baseImage;
    }
    
    public void setBaseImage(Bitmap image){
        baseImage.setValue(image);
    }

    public LiveData<Drawable> getDrawableBaseImage(){
        // Each call creates a new mapped LiveData, so a caller must keep and observe the one
        // instance it gets; wrapping with the application's resources gives the drawable the
        // display density.
        return Transformations.map(baseImage, bitmap -> new BitmapDrawable(getApplication().getResources(), baseImage.getValue()));
    }
    
    public LiveData<Bitmap> getDrawingBitmap(){
        return drawingBitmap;
    }
    
    public void setDrawingBitmap(Bitmap newDrawingBitmap){
        drawingBitmap.setValue(newDrawingBitmap);
    }

    public int getCurrentPaintColor() {
        return currentPaintColor;
    }

    public void setCurrentPaintColor(int currentPaintColor) {
        // Only stores the color; the paints keep the old color until initPaint runs again, for
        // example on a tool change or through the String overload.
        this.currentPaintColor = currentPaintColor;
    }
    public void setCurrentPaintColor(String currentPaintColorTag){
        int paintColor;
        try {
            // The tag must be a decimal integer holding the packed ARGB color; for example
            // "-65536" parses to opaque red, and both the main and arrowhead paints are rebuilt
            // with it.
            paintColor = Integer.parseInt(currentPaintColorTag);
            this.currentPaintColor = paintColor;
            initPaint();
            initArrowheadPaint();
        } catch (NumberFormatException e){
            // On a non-numeric tag the color falls back to red, but the paints are not rebuilt, so
            // they keep the previous color until the next rebuild.
            this.currentPaintColor = DEFAULT_PAINT_COLOR;
        }
    }

    public int getCurrentPaintAlpha() {
        return currentPaintAlpha;
    }

    public void setCurrentPaintAlpha(int currentPaintAlpha) {
        // Stored only; it takes effect at the next initPaint, and setActiveTool overwrites it for
        // every drawing tool through setPaintTransparent.
        this.currentPaintAlpha = currentPaintAlpha;
    }

    public Paint.Style getCurrentPaintStyle() {
        return currentPaintStyle;
    }

    public void setCurrentPaintStyle(Paint.Style currentPaintStyle) {
        // Stored only, like the alpha; setActiveTool overwrites it for every drawing tool through
        // setPaintFillOn.
        this.currentPaintStyle = currentPaintStyle;
    }

    public LiveData<Integer> getSelectedLineSize(){
        return selectedLineSize;
    }

    public void setSelectedLineSize(int selectedLineSize){
        // The index is stored first because updateStroke reads it; the main, arrowhead and eraser
        // paints are then rebuilt so all three use the new width, for example size 2 reads
        // lineSizesDp[2].
        this.selectedLineSize.setValue(selectedLineSize);
        this.updateStroke();
        this.refreshPaint();
        this.initErasePaint();
    }

    public LiveData<Boolean> getEraseMode(){
        return isErasing;
    }

    public void setEraseMode(boolean isErasing){
        this.isErasing.setValue(isErasing);
        // Turning erase mode on rebuilds the eraser paint with the current width; turning it off
        // changes no paint.
        if (isErasing) this.initErasePaint();
    }

    public LiveData<List<DrawingView.DrawAction>> getDrawnPathList() {
        // Lazily supplies an empty list so observers never receive null; undoLast and redoUndo do
        // nothing until both lists have been filled this way or by their setters.
        if (drawnPathList.getValue() == null) drawnPathList.setValue(new ArrayList<DrawingView.DrawAction>());
        return drawnPathList;
    }
    
    public void setDrawnPathList(ArrayList<DrawingView.DrawAction> newPaths){
        drawnPathList.setValue(newPaths);
    }

    public LiveData<List<DrawingView.DrawAction>> getRemovedPathList() {
        if (removedPathList.getValue() == null) removedPathList.setValue(new ArrayList<DrawingView.DrawAction>());
        return removedPathList;
    }

    public void setRemovedPathList(ArrayList<DrawingView.DrawAction> removedPaths){
        this.removedPathList.setValue(removedPaths);
    }

    public Point getInitialBaseImageSize() {
        return initialBaseImageSize;
    }

    public void setInitialBaseImageSize(Point initialBaseImageSize) {
        // cannot set an initial base image size if one has already been set
        if (this.initialBaseImageSize == null) this.initialBaseImageSize = initialBaseImageSize;
    }

    public int getActiveToolMenuItem() {
        return activeToolMenuItem;
    }

    public void setActiveToolMenuItem(int activeToolMenuItem) {
        this.activeToolMenuItem = activeToolMenuItem;
    }

    public int getActiveLineMenuItem() {
        return activeLineMenuItem;
    }

    public void setActiveLineMenuItem(int activeLineMenuItem) {
        this.activeLineMenuItem = activeLineMenuItem;
    }

    public int getActiveColorsMenuItem() {
        return activeColorsMenuItem;
    }

    public void setActiveColorsMenuItem(int activeColorsMenuItem) {
        this.activeColorsMenuItem = activeColorsMenuItem;
    }

    public void undoLast(){
        // Both lists must exist or undo silently does nothing; example: drawn [A, B, C] and
        // removed [] become [A, B] and [C].
        if (drawnPathList.getValue() != null && removedPathList.getValue() != null){
            List<DrawingView.DrawAction> paths = drawnPathList.getValue();
            List<DrawingView.DrawAction> removed = removedPathList.getValue();
            if (paths.size() > 0){
                DrawingView.DrawAction la = paths.get(paths.size() - 1);
                removed.add(la);
                paths.remove(la);
                // The lists are changed in place, so setting the same instances again is what
                // notifies observers of the change.
                drawnPathList.setValue(paths);
                removedPathList.setValue(removed);
            }
        }
    }

    public void redoUndo(){
        if (removedPathList.getValue() != null && drawnPathList.getValue() != null){
            List<DrawingView.DrawAction> paths = drawnPathList.getValue();
            List<DrawingView.DrawAction> removed = removedPathList.getValue();
            // Only acts when something has been undone; example: drawn [A, B] and removed [C]
            // become [A, B, C] and [].
            if (removed.size() > 0){
                DrawingView.DrawAction la = removed.get(removed.size() - 1);
                paths.add(la);
                removed.remove(la);
                drawnPathList.setValue(paths);
                removedPathList.setValue(removed);
            }
        }
    }

    /**
     * Fill on gives FILL_AND_STROKE, used by the arrow and the highlighter; off gives STROKE for
     * the outline tools. Either way only the main paint is rebuilt here, not the arrowhead paint.
     */
    private void setPaintFillOn(boolean paintFillOn) {
        if (paintFillOn) {
            this.currentPaintStyle = Paint.Style.FILL_AND_STROKE;
            this.initPaint();
        } else {
            this.currentPaintStyle = Paint.Style.STROKE;
            this.initPaint();
        }
    }

    /**
     * Switches between the full alpha 255 and the highlighter alpha 95, then rebuilds the main
     * paint, whose stroke width also depends on which of the two is set.
     */
    private void setPaintTransparent(boolean isTransparent) {
        if (isTransparent) {
            this.currentPaintAlpha = TRANSPARENT_PAINT_ALPHA;
        } else {
            this.currentPaintAlpha = DEFAULT_PAINT_ALPHA;
        }
        this.initPaint();
    }
}
