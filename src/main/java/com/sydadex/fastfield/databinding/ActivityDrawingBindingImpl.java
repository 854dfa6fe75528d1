/*
 * Keeps a DrawingView and an image view in step with ten LiveData properties of a
 * DrawingViewModel. Each change is recorded as one bit in mDirtyFlags: bits 0 to 9 for the
 * individual LiveData, bit 10 when the viewmodel object is replaced, bit 11 for a full
 * invalidation. onFieldChange and setViewmodel set bits and ask for a rebind; executeBindings
 * later takes and clears the bits under the instance lock, re-reads and re-registers only the
 * affected LiveData, then pushes their current values into the views. Bits set after that swap
 * stay pending for the next pass.
 */
package com.sydadex.fastfield.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.sydadex.fastfield.R;

public class ActivityDrawingBindingImpl extends ActivityDrawingBinding {

    /**
     * No included sub-layouts, so mapBindings has no nested bindings to create.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view IDs to slots in the bindings array: imageStack goes to slot 3 and
     * bottom_navigation to slot 4, while slots 0 to 2 (root, imageView, drawView) are located
     * through the tags the layout carries.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.imageStack, 3);
        sViewsWithIds.put(R.id.bottom_navigation, 4);
    }
    /**
     * Root LinearLayout taken from slot 0; kept so its tag can be cleared.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityDrawingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 5 is the size of the bindings array, one entry for each of slots 0 to 4 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityDrawingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 10 is the number of LiveData slots this binding observes, matching the localFieldId
        // cases 0 to 9 in onFieldChange and the indexes passed to updateLiveDataRegistration.
        super(bindingComponent, root, 10
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[4]
            , (com.sydadex.fastfield.views.DrawingView) bindings[2]
            , (com.sydadex.fastfield.views.PanZoomView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            );
        // Tags were only needed to find these views during mapBindings, so they are cleared once
        // the views are held in fields.
        this.drawView.setTag(null);
        this.imageView.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Links the root view to this binding so the binding can later be recovered from the view.
        setRootTag(root);
        // Marks everything dirty so the first executeBindings fills every view, even before a
        // viewmodel is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, but 0x800 alone is enough: every mask in
                // executeBindings contains it, e.g. 0x800 & 0xc01 = 0x800, which is non-zero, so
                // every branch runs.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any pending bit, including the all-ones starting value of the field, counts as a
            // pending binding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // ID 1 is the only variable this binding accepts; any other ID returns false and changes
        // nothing.
        if (1 == variableId) {
            setViewmodel((com.sydadex.fastfield.viewmodels.DrawingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewmodel(@Nullable com.sydadex.fastfield.viewmodels.DrawingViewModel Viewmodel) {
        // The field is written before the flag is set, so the rebind that follows sees the new
        // viewmodel. Bit 0x400 is part of every mask, so swapping the viewmodel re-reads all ten
        // LiveData and moves every observer registration onto the new object.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        // Tells observers of this binding that variable 1 changed, before the views themselves are
        // rebound.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot index used with updateLiveDataRegistration, and each slot sets
        // bit 1 << id; for example slot 5 (drawnPathList) sets 0x20.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelDrawingBitmap((androidx.lifecycle.LiveData<android.graphics.Bitmap>) object, fieldId);
            case 1 :
                return onChangeViewmodelErasePaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 2 :
                return onChangeViewmodelPaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 3 :
                return onChangeViewmodelArrowheadPaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 4 :
                return onChangeViewmodelDrawableBaseImage((androidx.lifecycle.LiveData<android.graphics.drawable.Drawable>) object, fieldId);
            case 5 :
                return onChangeViewmodelDrawnPathList((androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>>) object, fieldId);
            case 6 :
                return onChangeViewmodelActiveTool((androidx.lifecycle.LiveData<com.sydadex.fastfield.enums.DrawingTool>) object, fieldId);
            case 7 :
                return onChangeViewmodelRemovedPathList((androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>>) object, fieldId);
            case 8 :
                return onChangeViewmodelEraseMode((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 9 :
                return onChangeViewmodelSelectedLineSize((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        // An unknown slot reports no change, so no rebind is scheduled.
        return false;
    }
    /**
     * fieldId 0 means the LiveData's value changed; any other fieldId returns false and leaves the
     * flags untouched. The same pattern repeats for each slot below with its own bit.
     */
    private boolean onChangeViewmodelDrawingBitmap(androidx.lifecycle.LiveData<android.graphics.Bitmap> ViewmodelDrawingBitmap, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelErasePaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelErasePaint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelPaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelPaint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelArrowheadPaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelArrowheadPaint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelDrawableBaseImage(androidx.lifecycle.LiveData<android.graphics.drawable.Drawable> ViewmodelDrawableBaseImage, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelDrawnPathList(androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> ViewmodelDrawnPathList, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelActiveTool(androidx.lifecycle.LiveData<com.sydadex.fastfield.enums.DrawingTool> ViewmodelActiveTool, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelRemovedPathList(androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> ViewmodelRemovedPathList, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelEraseMode(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelEraseMode, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSelectedLineSize(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSelectedLineSize, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock: a change that arrives while the rest of this method
        // runs sets a fresh bit instead of being wiped, and is handled on the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Every local starts as null, false or 0, so when the viewmodel or one of its LiveData is
        // null, the matching view receives that default.
        androidx.lifecycle.LiveData<android.graphics.Bitmap> ViewmodelDrawingBitmap = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelErasePaint = null;
        android.graphics.Bitmap ViewmodelDrawingBitmapGetValue = null;
        com.sydadex.fastfield.viewmodels.DrawingViewModel viewmodel = mViewmodel;
        java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction> viewmodelRemovedPathListGetValue = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelPaint = null;
        androidx.lifecycle.LiveData<android.graphics.drawable.Drawable> ViewmodelDrawableBaseImage = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelArrowheadPaint = null;
        boolean viewmodelEraseModeValueUnboxed = false;
        java.lang.Integer viewmodelSelectedLineSizeValue = null;
        java.lang.Boolean viewmodelEraseModeValue = null;
        int viewmodelSelectedLineSizeValueUnboxed = 0;
        android.graphics.Paint ViewmodelErasePaintGetValue = null;
        androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> ViewmodelRemovedPathList = null;
        androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> ViewmodelDrawnPathList = null;
        androidx.lifecycle.LiveData<com.sydadex.fastfield.enums.DrawingTool> ViewmodelActiveTool = null;
        java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction> viewmodelDrawnPathListGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelEraseMode = null;
        android.graphics.Paint ViewmodelPaintGetValue = null;
        com.sydadex.fastfield.enums.DrawingTool viewmodelActiveToolGetValue = null;
        android.graphics.Paint ViewmodelArrowheadPaintGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSelectedLineSize = null;
        android.graphics.drawable.Drawable ViewmodelDrawableBaseImageGetVal = null;

        // 0xfff covers all twelve bits, so when none is set no LiveData is read or re-registered.
        if ((dirtyFlags & 0xfffL) != 0) {


                // 0xc01 is bit 0 (drawingBitmap) plus bit 10 (viewmodel replaced) plus bit 11
                // (full invalidation); any of the three re-reads this property.
                if ((dirtyFlags & 0xc01L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.drawingBitmap
                            ViewmodelDrawingBitmap = viewmodel.getDrawingBitmap();
                        }
                        // Moves the observer in slot 0 to the LiveData just read, or drops it when
                        // that is null; this runs even with a null viewmodel, so a previous
                        // viewmodel's LiveData no longer reaches onFieldChange.
                        updateLiveDataRegistration(0, ViewmodelDrawingBitmap);


                        if (ViewmodelDrawingBitmap != null) {
                            // read viewmodel.drawingBitmap.getValue()
                            ViewmodelDrawingBitmapGetValue = ViewmodelDrawingBitmap.getValue();
                        }
                }
                // 0xc02 selects bit 1 (erasePaint) together with the viewmodel and invalidation
                // bits.
                if ((dirtyFlags & 0xc02L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.erasePaint
                            ViewmodelErasePaint = viewmodel.getErasePaint();
                        }
                        updateLiveDataRegistration(1, ViewmodelErasePaint);


                        if (ViewmodelErasePaint != null) {
                            // read viewmodel.erasePaint.getValue()
                            ViewmodelErasePaintGetValue = ViewmodelErasePaint.getValue();
                        }
                }
                // 0xc04 selects bit 2 (paint) together with bits 10 and 11.
                if ((dirtyFlags & 0xc04L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.paint
                            ViewmodelPaint = viewmodel.getPaint();
                        }
                        updateLiveDataRegistration(2, ViewmodelPaint);


                        if (ViewmodelPaint != null) {
                            // read viewmodel.paint.getValue()
                            ViewmodelPaintGetValue = ViewmodelPaint.getValue();
                        }
                }
                // 0xc08 selects bit 3 (arrowheadPaint) together with bits 10 and 11.
                if ((dirtyFlags & 0xc08L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.arrowheadPaint
                            ViewmodelArrowheadPaint = viewmodel.getArrowheadPaint();
                        }
                        updateLiveDataRegistration(3, ViewmodelArrowheadPaint);


                        if (ViewmodelArrowheadPaint != null) {
                            // read viewmodel.arrowheadPaint.getValue()
                            ViewmodelArrowheadPaintGetValue = ViewmodelArrowheadPaint.getValue();
                        }
                }
                // 0xc10 selects bit 4 (drawableBaseImage) together with bits 10 and 11.
                if ((dirtyFlags & 0xc10L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.drawableBaseImage
                            ViewmodelDrawableBaseImage = viewmodel.getDrawableBaseImage();
                        }
                        updateLiveDataRegistration(4, ViewmodelDrawableBaseImage);


                        if (ViewmodelDrawableBaseImage != null) {
                            // read viewmodel.drawableBaseImage.getValue()
                            ViewmodelDrawableBaseImageGetVal = ViewmodelDrawableBaseImage.getValue();
                        }
                }
                // 0xc20 selects bit 5 (drawnPathList) together with bits 10 and 11.
                if ((dirtyFlags & 0xc20L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.drawnPathList
                            ViewmodelDrawnPathList = viewmodel.getDrawnPathList();
                        }
                        updateLiveDataRegistration(5, ViewmodelDrawnPathList);


                        if (ViewmodelDrawnPathList != null) {
                            // read viewmodel.drawnPathList.getValue()
                            viewmodelDrawnPathListGetValue = ViewmodelDrawnPathList.getValue();
                        }
                }
                // 0xc40 selects bit 6 (activeTool) together with bits 10 and 11.
                if ((dirtyFlags & 0xc40L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.activeTool
                            ViewmodelActiveTool = viewmodel.getActiveTool();
                        }
                        updateLiveDataRegistration(6, ViewmodelActiveTool);


                        if (ViewmodelActiveTool != null) {
                            // read viewmodel.activeTool.getValue()
                            viewmodelActiveToolGetValue = ViewmodelActiveTool.getValue();
                        }
                }
                // 0xc80 selects bit 7 (removedPathList) together with bits 10 and 11.
                if ((dirtyFlags & 0xc80L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.removedPathList
                            ViewmodelRemovedPathList = viewmodel.getRemovedPathList();
                        }
                        updateLiveDataRegistration(7, ViewmodelRemovedPathList);


                        if (ViewmodelRemovedPathList != null) {
                            // read viewmodel.removedPathList.getValue()
                            viewmodelRemovedPathListGetValue = ViewmodelRemovedPathList.getValue();
                        }
                }
                // 0xd00 is 0x100 (eraseMode) plus 0xc00; safeUnbox below turns a null Boolean into
                // false, so setEraseMode always gets a primitive.
                if ((dirtyFlags & 0xd00L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.eraseMode
                            ViewmodelEraseMode = viewmodel.getEraseMode();
                        }
                        updateLiveDataRegistration(8, ViewmodelEraseMode);


                        if (ViewmodelEraseMode != null) {
                            // read viewmodel.eraseMode.getValue()
                            viewmodelEraseModeValue = ViewmodelEraseMode.getValue();
                        }


                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.eraseMode.getValue())
                        viewmodelEraseModeValueUnboxed = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelEraseModeValue);
                }
                // 0xe00 is 0x200 (selectedLineSize) plus 0xc00; safeUnbox below turns a null
                // Integer into 0 rather than throwing.
                if ((dirtyFlags & 0xe00L) != 0) {
                        if (viewmodel != null) {
                            // read viewmodel.selectedLineSize
                            ViewmodelSelectedLineSize = viewmodel.getSelectedLineSize();
                        }
                        updateLiveDataRegistration(9, ViewmodelSelectedLineSize);


                        if (ViewmodelSelectedLineSize != null) {
                            // read viewmodel.selectedLineSize.getValue()
                            viewmodelSelectedLineSizeValue = ViewmodelSelectedLineSize.getValue();
                        }


                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.selectedLineSize.getValue())
                        viewmodelSelectedLineSizeValueUnboxed = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSelectedLineSizeValue);
                }
        }
        // The apply phase reuses each read-phase mask, so a view setter runs only when its value
        // was re-read in this pass; otherwise the view keeps what it already has.
        if ((dirtyFlags & 0xc40L) != 0) {

            this.drawView.setActiveTool(viewmodelActiveToolGetValue);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            this.drawView.setDrawingBitmap(ViewmodelDrawingBitmapGetValue);
        }
        if ((dirtyFlags & 0xc20L) != 0) {

            this.drawView.setDrawnPathList(viewmodelDrawnPathListGetValue);
        }
        if ((dirtyFlags & 0xc80L) != 0) {

            this.drawView.setRemovedPathList(viewmodelRemovedPathListGetValue);
        }
        if ((dirtyFlags & 0xc04L) != 0) {

            this.drawView.setPaint(ViewmodelPaintGetValue);
        }
        if ((dirtyFlags & 0xc08L) != 0) {

            this.drawView.setArrowheadPaint(ViewmodelArrowheadPaintGetValue);
        }
        if ((dirtyFlags & 0xc02L) != 0) {

            this.drawView.setErasePaint(ViewmodelErasePaintGetValue);
        }
        if ((dirtyFlags & 0xe00L) != 0) {

            this.drawView.setSelectedLineSize(viewmodelSelectedLineSizeValueUnboxed);
        }
        if ((dirtyFlags & 0xd00L) != 0) {

            this.drawView.setEraseMode(viewmodelEraseModeValueUnboxed);
        }
        if ((dirtyFlags & 0xc10L) != 0) {

            // The adapter sets the drawable on the image view; a null value clears the image.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageView, ViewmodelDrawableBaseImageGetVal);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.drawingBitmap
        flag 1 (0x2L): viewmodel.erasePaint
        flag 2 (0x4L): viewmodel.paint
        flag 3 (0x8L): viewmodel.arrowheadPaint
        flag 4 (0x10L): viewmodel.drawableBaseImage
        flag 5 (0x20L): viewmodel.drawnPathList
        flag 6 (0x40L): viewmodel.activeTool
        flag 7 (0x80L): viewmodel.removedPathList
        flag 8 (0x100L): viewmodel.eraseMode
        flag 9 (0x200L): viewmodel.selectedLineSize
        flag 10 (0x400L): viewmodel
        flag 11 (0x800L): null
    flag mapping end*/
}
