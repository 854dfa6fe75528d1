/*
 * Lets the user draw annotations over a form photo and saves the flattened result back into the
 * form's media directory. onCreate reads the field and file names from the intent, then calls
 * initializeFiles to load a capture copy of the photo and any earlier overlay into the shared
 * DrawingViewModel. A one-shot layout listener then sizes the drawing view to the displayed
 * picture. Four popup menus on the bottom bar pick the tool, line size, colour and extra actions;
 * each choice goes to the view model and to per-user preference keys, and saved choices are
 * replayed at startup. The home or done item runs SavePhotoFilesTask, which writes the thumbnail,
 * full image and overlay PNG and then returns RESULT_OK with the note text.
 */
package com.sydadex.fastfield;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.databinding.ActivityDrawingBinding;
import com.sydadex.fastfield.dialog.DrawingPhotoNotesDialog;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * As the notes dialog listener, it receives the dialog's text into mComment, which is returned
 * with the result and kept across recreation.
 */
public class DrawingActivity extends AppCompatActivity implements DrawingPhotoNotesDialog.NotesDialogListener{

    private final static String TAG = "DrawingActivity";
    private ImageView imageView;
    private DrawingView drawView;
    /**
     * Rebuilt on each call to showRetakePhotoPickerOptions; in the two-source case its labels
     * become the dialog items, so their order fixes the meaning of the clicked index.
     */
    List<String> pickerItems = null;
    private SharedPreferences mPrefs;
    /**
     * One editor is kept for the activity's life, and each preference write is applied on its own.
     */
    private SharedPreferences.Editor mPrefsEdit;
    /**
     * Settings are restored and the palette icon is loaded only when this id is above zero; the
     * keys below are prefixed with it, so for user 42 the colour key is
     * "42_drawingLastColorMenuItem".
     */
    private int mCurrentUserId;
    private String mColorMenuItemKey;
    private String mLineMenuItemKey;
    private String mLastToolKey;
    private String mLastPaintColorKey;
    private String mLastLineSizeKey;
    private String mLastColorPaletteIconKey;
    private String mToolMenuItemKey;
    /**
     * Mutable bitmap decoded from an earlier overlay_ PNG in initializeFiles. It stays null when
     * no overlay exists, and the layout listener uses it only when the view model has no drawing
     * yet.
     */
    private Bitmap mOverlayImage;
    private String mComment;
    private Field mField;
    /**
     * Index of this photo within the field, passed to deleteFormFieldPhoto when a retake goes
     * straight to a single source.
     */
    private int mPosition;
    private String mMediaDirectory;
    /**
     * When false, savePhotoFiles puts the file name in the result intent as "fieldValueString".
     */
    private boolean mInlinePhoto;
    /**
     * Photo file name including its extension. The capture_, overlay_ and thumb_ files and the
     * saved image are all named from it.
     */
    private String mBaseImageFileNameWithExt;
    /**
     * Held by ViewModelProvider, so the base image, the drawing bitmap and the initial size
     * outlive recreation. This lets initializeFiles and the layout listener skip work already
     * done.
     */
    private DrawingViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // With no current form, the helper may finish the activity. The code then returns early,
        // because the field lookup below dereferences currentForm.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        mPrefs = GlobalState.getInstance().getSharedPreferences();
        mPrefsEdit = mPrefs.edit();
        mCurrentUserId = GlobalState.getInstance().getCurrentUserId();
        // Builds each key as the user id followed by a fixed suffix, so every user keeps separate
        // drawing settings.
        mColorMenuItemKey = String.format("%s%s", mCurrentUserId, "_drawingLastColorMenuItem");
        mLineMenuItemKey = String.format("%s%s", mCurrentUserId, "_drawingLastLineMenuItem");
        mLastToolKey = String.format("%s%s", mCurrentUserId, "_drawingLastTool");
        mToolMenuItemKey = String.format("%s%s", mCurrentUserId, "_drawingLastToolMenuItem");
        mLastPaintColorKey = String.format("%s%s", mCurrentUserId, "_drawingLastPaintColor");
        mLastLineSizeKey = String.format("%s%s", mCurrentUserId, "_drawingLastLineSize");
        mLastColorPaletteIconKey = String.format("%s%s", mCurrentUserId, "_drawingLastColorPaletteIcon");

        if (extras != null) {

            String fieldKey = extras.getString("fieldKey");
            String parentFieldKey = extras.getString("parentFieldKey");
            // A parent key means the field sits inside a subform and has to be found under that
            // parent.
            if (parentFieldKey != null) {
                // This is a subform field
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, fieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
            }

            mMediaDirectory = extras.getString("mediaDirectory");
            this.mBaseImageFileNameWithExt = extras.getString("photo");
            mInlinePhoto = extras.getBoolean("inlinePhoto");
            mPosition = extras.getInt("position");
            mComment = extras.getString("comment");
        }

        // A saved comment replaces the one from the extras, so notes typed before recreation are
        // kept.
        if (savedInstanceState != null) {
            mComment = savedInstanceState.getString("comment");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.photo_draw);
        }

        // The view model must exist before initializeFiles, which reads and fills it. The binding
        // links layout expressions to it and needs this activity as lifecycle owner.
        viewModel = new ViewModelProvider(this).get(DrawingViewModel.class);
        ActivityDrawingBinding binding = ActivityDrawingBinding.inflate(getLayoutInflater());
        binding.setViewmodel(viewModel);
        binding.setLifecycleOwner(this);
        setContentView(binding.getRoot());
        // Needs mMediaDirectory and mBaseImageFileNameWithExt from the extras, so it has to run
        // after they are read.
        initializeFiles();
        imageView = findViewById(R.id.imageView);
        drawView = findViewById(R.id.draw_view);
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // All four popups are anchored to the bottom bar. Their listeners are registered further
        // down, and they are final so the bar's listener can capture them.
        final PopupMenu menuTools = new PopupMenu(this, bottomNavigationView);
        final PopupMenu menuLines = new PopupMenu(this, bottomNavigationView);
        final PopupMenu menuColors = new PopupMenu(this, bottomNavigationView);
        final PopupMenu menuMore = new PopupMenu(this, bottomNavigationView);

        // Runs before the menus are wired, so the performIdentifierAction calls below replay the
        // saved selections rather than the view model defaults.
        loadLastUsedDrawingSettings();

        drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes that come before the image view is measured are ignored. The
                // listener stays registered until both dimensions are positive.
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {

                    // The drawing view is resized to the area the picture actually fills inside
                    // the image view, so strokes line up with the photo and not with the letterbox
                    // bars.
                    Point size = ImageUtils.getDisplayedImageSize(imageView);
                    int height = size.y;
                    int width = size.x;

                    viewModel.setInitialBaseImageSize(size);

                    FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams)drawView.getLayoutParams();
                    newParams.height = height;
                    newParams.width = width;
                    drawView.setLayoutParams(newParams);

                    // A drawing bitmap is created only when the view model has none, so strokes
                    // already made survive rotation.
                    if (viewModel.getDrawingBitmap().getValue() == null) {
                        if (mOverlayImage != null) {
                            // Only the height is compared. A saved 1200x900 overlay shown at
                            // 800x600 is rescaled to 800x600 without filtering, while one already
                            // 600 high is used as it is.
                            if (mOverlayImage.getHeight() != height) {
                                Bitmap newOverlay = Bitmap.createScaledBitmap(mOverlayImage, width, height, false);
                                viewModel.setDrawingBitmap(newOverlay);
                            } else {
                                viewModel.setDrawingBitmap(mOverlayImage);
                            }
                        } else {
                            // A fresh ARGB_8888 bitmap starts fully transparent, so the photo
                            // shows through wherever nothing has been drawn.
                            Bitmap overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            viewModel.setDrawingBitmap(overlayBitmap);
                        }
                    }

                    Point initialSize = viewModel.getInitialBaseImageSize();
                    // When the displayed size differs from the stored initial size, the canvas is
                    // scaled by the ratio. An initial 1000x750 shown now at 500x375 gives 0.5 on
                    // each axis.
                    if (initialSize != null && !size.equals(initialSize.x, initialSize.y)) {
                        float scaleX = ((float) width / (float) initialSize.x);
                        float scaleY = ((float) height / (float) initialSize.y);
                        drawView.setCanvasScale(scaleX, scaleY);
                    } else {
                        drawView.setCanvasScale(1.0f, 1.0f);
                    }

                    // Centres the resized drawing view over the picture. An image view of
                    // 1080x1500 showing an image of 1080x810 gives x = 0 and y = 345.
                    drawView.setX((imageView.getWidth() - width) / 2.0f);
                    drawView.setY((imageView.getHeight() - height) / 2.0f);

                    // The listener runs after onCreate has inflated the lines menu, so its icons
                    // exist to be greyed, except the active one.
                    resetLineMenuColors(menuLines.getMenu(), viewModel.getActiveLineMenuItem());

                    // Removed once sizing has succeeded, so later layout passes do not resize the
                    // view or recreate the bitmap.
                    drawView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // ---------------- Tool menu items
        bottomNavigationView.setItemIconTintList(null);

        // Undo acts at once; the other three items open their popup menus. Every branch reports
        // the item as handled.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.menu_drawing_item_undo) {
                    viewModel.undoLast();
                    return true;
                } else if (id == R.id.menu_drawing_item_tool) {
                    // MenuPopupHelper is used instead of PopupMenu.show because it can force the
                    // menu icons to show. This needs the popup's menu cast to MenuBuilder.
                    MenuPopupHelper menuPopupHelper = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) menuTools.getMenu(), bottomNavigationView);
                    menuPopupHelper.setForceShowIcon(true);
                    menuPopupHelper.show();
                    return true;
                } else if (id == R.id.menu_drawing_item_line) {
                    MenuPopupHelper menuPopupHelper = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) menuLines.getMenu(), bottomNavigationView);
                    menuPopupHelper.setForceShowIcon(true);
                    menuPopupHelper.show();
                    return true;
                } else if (id == R.id.menu_drawing_item_color) {
                    MenuPopupHelper menuPopupHelper = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) menuColors.getMenu(), bottomNavigationView);
                    menuPopupHelper.setForceShowIcon(true);
                    menuPopupHelper.show();
                    return true;
                } else if (id == R.id.menu_drawing_item_more) {
                    MenuPopupHelper menuPopupHelper = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) menuMore.getMenu(), bottomNavigationView);
                    menuPopupHelper.setForceShowIcon(true);
                    menuPopupHelper.show();
                }

                return true;
            }
        });

        menuTools.inflate(R.menu.menu_drawing_tools);
        menuTools.setOnMenuItemClickListener(item -> {
            // Any id not matched below leaves the view model's default tool.
            DrawingTool drawingTool = DrawingViewModel.DEFAULT_TOOL;
            int id = item.getItemId();
            if (id == R.id.drawing_tool_pen) {
                drawingTool = DrawingTool.PEN;
            } else if (id == R.id.drawing_tool_highlighter) {
                drawingTool = DrawingTool.HIGHLIGHTER;
            } else if (id == R.id.drawing_tool_line) {
                drawingTool = DrawingTool.LINE;
            } else if (id == R.id.drawing_tool_arrow) {
                drawingTool = DrawingTool.ARROW;
            } else if (id == R.id.drawing_tool_circle) {
                drawingTool = DrawingTool.CIRCLE;
            } else if (id == R.id.drawing_tool_rectangle) {
                drawingTool = DrawingTool.RECTANGLE;
            } else if (id == R.id.drawing_tool_eraser) {
                drawingTool = DrawingTool.ERASER;
                // Only the eraser branch touches erase mode here; picking another tool does not
                // set it back.
                viewModel.setEraseMode(true);
            } else if (id == R.id.drawing_tool_pan_zoom) {
                drawingTool = DrawingTool.PANZOOM;
            }
            viewModel.setActiveTool(drawingTool);
            // The enum's name is stored, and loadLastUsedDrawingSettings parses it back with
            // valueOf.
            mPrefsEdit.putString(mLastToolKey, drawingTool.toString()).apply();
            viewModel.setActiveToolMenuItem(item.getItemId());
            mPrefsEdit.putInt(mToolMenuItemKey, item.getItemId()).apply();
            // The tool button takes the chosen item's icon, so the bar shows which tool is active.
            bottomNavigationView.getMenu().findItem(R.id.menu_drawing_item_tool).setIcon(item.getIcon());
            return true;
        });
        // Fires the click listener for the stored item id, which reapplies the tool, writes it to
        // the preferences again and sets the button icon.
        menuTools.getMenu().performIdentifierAction(viewModel.getActiveToolMenuItem(), 0);


        // ----------------- Line Size Menu Items
        menuLines.inflate(R.menu.menu_drawing_lines);
        Menu linesMenu = menuLines.getMenu();
        // The line size doubles as a menu position: size 0 is drawing_line_1, up to 9 for
        // drawing_line_10. The value has to stay within the menu's item count.
        Drawable selectedLineIcon = linesMenu.getItem(viewModel.getSelectedLineSize().getValue()).getIcon();
        DrawableCompat.setTint(selectedLineIcon, viewModel.getCurrentPaintColor());
        menuLines.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Any id not matched below falls back to size 1, which is the second item.
                int lineSize = 1;
                int id = item.getItemId();
                if (id == R.id.drawing_line_1) {
                    lineSize = 0;
                } else if (id == R.id.drawing_line_2) {
                    lineSize = 1;
                } else if (id == R.id.drawing_line_3) {
                    lineSize = 2;
                } else if (id == R.id.drawing_line_4) {
                    lineSize = 3;
                } else if (id == R.id.drawing_line_5) {
                    lineSize = 4;
                } else if (id == R.id.drawing_line_6) {
                    lineSize = 5;
                } else if (id == R.id.drawing_line_7) {
                    lineSize = 6;
                } else if (id == R.id.drawing_line_8) {
                    lineSize = 7;
                } else if (id == R.id.drawing_line_9) {
                    lineSize = 8;
                } else if (id == R.id.drawing_line_10) {
                    lineSize = 9;
                }

                viewModel.setSelectedLineSize(lineSize);
                mPrefsEdit.putInt(mLastLineSizeKey, lineSize).apply();

                viewModel.setActiveLineMenuItem(item.getItemId());
                mPrefsEdit.putInt(mLineMenuItemKey, item.getItemId()).apply();
                // The chosen icon is tinted with the current paint colour, and the next call greys
                // every other item.
                DrawableCompat.setTint(item.getIcon(), viewModel.getCurrentPaintColor());
                resetLineMenuColors(linesMenu, item.getItemId());
                return true;
            }
        });
        // Replays the stored line item, which reapplies the size, rewrites the preferences and
        // sets the icon tints.
        menuLines.getMenu().performIdentifierAction(viewModel.getActiveLineMenuItem(), 0);

        // ------------------- Colors Menu items
        menuColors.inflate(R.menu.menu_drawing_colors);

        final MenuItem colorMenuItem = bottomNavigationView.getMenu().findItem(R.id.menu_drawing_item_color);

        // The palette icon is restored only for a known user, defaulting to red when none was
        // saved.
        if (mPrefs != null && mCurrentUserId > 0) {
            int paletteIcon = mPrefs.getInt(mLastColorPaletteIconKey, R.drawable.palette_red);
            colorMenuItem.setIcon(paletteIcon);
        }

        menuColors.setOnMenuItemClickListener(item -> {
            // Any unmatched id falls back to red, using the palette_red drawable looked up by
            // name.
            int color = Color.RED;
            int iconId = getResources().getIdentifier("palette_red", "drawable", getPackageName());

            int id = item.getItemId();
            if (id == R.id.drawing_color_red) {
                color = getResources().getColor(R.color.red);
                iconId = R.drawable.palette_red;
            } else if (id == R.id.drawing_color_blue) {
                color = getResources().getColor(R.color.blue);
                iconId = R.drawable.palette_blue;
            } else if (id == R.id.drawing_color_black) {
                color = getResources().getColor(R.color.black);
                iconId = R.drawable.palette_black;
            } else if (id == R.id.drawing_color_gray) {
                color = getResources().getColor(R.color.gray);
                iconId = R.drawable.palette_gray;
            } else if (id == R.id.drawing_color_yellow) {
                color = getResources().getColor(R.color.yellow);
                iconId = R.drawable.palette_yellow;
            } else if (id == R.id.drawing_color_white) {
                color = getResources().getColor(R.color.white);
                iconId = R.drawable.palette_white;
            } else if (id == R.id.drawing_color_green) {
                color = getResources().getColor(R.color.green);
                iconId = R.drawable.palette_green;
            } else if (id == R.id.drawing_color_purple) {
                color = getResources().getColor(R.color.purple);
                iconId = R.drawable.palette_purple;
            } else if (id == R.id.drawing_color_orange) {
                color = getResources().getColor(R.color.orange);
                iconId = R.drawable.palette_orange;
            } else if (id == R.id.drawing_color_brown) {
                color = getResources().getColor(R.color.brown);
                iconId = R.drawable.palette_brown;
            }

            // The colour is passed as its decimal string; Color.RED, which is 0xFFFF0000, becomes
            // "-65536". The preference stores the int.
            viewModel.setCurrentPaintColor(String.valueOf(color));
            mPrefsEdit.putInt(mLastPaintColorKey, color).apply();

            colorMenuItem.setIcon(iconId);
            mPrefsEdit.putInt(mLastColorPaletteIconKey, iconId).apply();

            viewModel.setActiveColorsMenuItem(item.getItemId());
            mPrefsEdit.putInt(mColorMenuItemKey, item.getItemId()).apply();

            // Retints only the line icon whose position equals the drawing view's selected size,
            // so the visible line choice follows the new colour.
            Menu lineMenu = menuLines.getMenu();
            for (int i = 0; i < lineMenu.size(); i++) {

                if (drawView.getSelectedLineSize() == i) {
                    DrawableCompat.setTint(lineMenu.getItem(i).getIcon(), viewModel.getCurrentPaintColor());
                }
            }

            return true;
        });
        // Replays the stored colour item, which also sets the palette icon and the line icon tint.
        menuColors.getMenu().performIdentifierAction(viewModel.getActiveColorsMenuItem(), 0);


        // -------------- Menu More Items
        menuMore.inflate(R.menu.menu_drawing_more);

        // The && binds first: retake is hidden when there is no field, or when the field allows
        // neither the camera nor the photo library.
        if (mField == null || !mField.getCameraEnabled() && !mField.getPhotoLibraryEnabled()) {
            menuMore.getMenu().findItem(R.id.drawing_more_retake_photo).setVisible(false);
            menuMore.getMenu().findItem(R.id.drawing_more_retake_photo).setEnabled(false);
        }

        menuMore.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            if (id == R.id.drawing_more_clear_drawing) {
                AlertDialog.Builder clearAlert = new AlertDialog.Builder(DrawingActivity.this);
                clearAlert.setTitle(R.string.clear_drawing_prompt);
                clearAlert.setMessage(R.string.clear_drawing_confirmation);

                clearAlert.setPositiveButton(R.string.clear_uc, (dialog, which) -> {

                    // The cleared overlay keeps the current bitmap's dimensions, so the scale and
                    // position set in the layout pass still apply.
                    Bitmap currentOverlay = viewModel.getDrawingBitmap().getValue();
                    Bitmap emptyOverlay = Bitmap.createBitmap(currentOverlay.getWidth(), currentOverlay.getHeight(), Bitmap.Config.ARGB_8888);
                    viewModel.setDrawingBitmap(emptyOverlay);
                    drawView.clearDrawing();

                });

                clearAlert.setNegativeButton(R.string.cancel_uc, (dialog, which) -> { });

                // A dialog is shown only while the activity is alive, because the popup click can
                // arrive as it is closing.
                if (!isFinishing() && !isDestroyed()) {
                    clearAlert.show();
                }

            } else if (id == R.id.drawing_more_redo) {
                // Redo is listed under this menu; undo sits on the bottom bar.
                viewModel.redoUndo();
            } else if (id == R.id.drawing_more_retake_photo) {
                showRetakePhotoPickerOptions();
            } else {
                // Ids this listener does not know are reported as unhandled.
                return false;
            }
            return true;
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drawing_options, menu);

        // Notes are offered only for multi-photo picker fields. When the field is null the notes
        // item stays visible.
        if (mField != null && !mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            menu.findItem(R.id.menu_drawing_options_notes).setVisible(false);
            menu.findItem(R.id.menu_drawing_options_notes).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the up arrow and done save before leaving. The save uses the current form's media
        // directory, not the one from the extras.
        if (id == android.R.id.home || id == R.id.menu_drawing_action_done) {
            String mediaDirectory = GlobalState.getInstance().currentForm.mediaDirectory();
            new SavePhotoFilesTask(this, mediaDirectory).execute();
        } else if (id == R.id.menu_drawing_options_notes) {
            // The dialog starts with the current note and hands edits back through
            // onNotesDialogTextUpdate.
            new DrawingPhotoNotesDialog(mComment).show(getSupportFragmentManager(), "notesDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    // --------------------- AsyncTask for saving photo to local path in form
    private static class SavePhotoFilesTask extends AsyncTask<Object, String, Object> {

        private final WeakReference<DrawingActivity> drawingActivity;
        private final String mMediaDirectory;

        SavePhotoFilesTask(DrawingActivity drawingActivity, String mediaDirectory) {
            this.drawingActivity = new WeakReference<>(drawingActivity);
            this.mMediaDirectory = mediaDirectory;
        }

        @Override
        protected Form doInBackground(Object... params) {
            // Writes the image files; there is no result to return, so null is returned.
            drawingActivity.get().savePhotoFiles(mMediaDirectory);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Check if the activity is available
            if (drawingActivity.get() != null && !drawingActivity.get().isFinishing()) {
                // Sets the result and finishes only if the activity still exists and is not
                // already closing.
                drawingActivity.get().cleanupAndFinish();
            }
        }
    }

    // ---------- Menu options dialog callback
    @Override
    public void onNotesDialogTextUpdate(String text) {
        mComment = text;
    }


    /**
     * Picks a retake source from the field's settings. Both sources get a chooser dialog; a single
     * source ends the activity at once with the matching result code.
     */
    private void showRetakePhotoPickerOptions() {
        pickerItems = new ArrayList<>();

        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems.add(getString(R.string.camera_uc));
            pickerItems.add(getString(R.string.photo_library_uc));

            CharSequence[] charSequenceItems = pickerItems.toArray(new CharSequence[] {});

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.retake_photo);

            builder.setItems(charSequenceItems, (dialog, which) -> {
                // The indexes follow the order the labels were added: 0 is the camera and 1 is the
                // photo library.
                if (which == 0) { // launch camera
                    // The old file name goes back in the result so the caller knows which photo is
                    // being replaced.
                    getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
                    setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
                    finish();
                } else if (which == 1) { // launch photo library
                    getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
                    setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
                    finish();
                }
            });

            builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> { });

            AlertDialog alert = builder.create();

            if (!isFinishing() && !isDestroyed()) {
                alert.show();
            }

        } else if (mField.getPhotoLibraryEnabled()) {
            // With the library as the only source, the photo at mPosition is deleted from the form
            // before returning, with no dialog.
            pickerItems.add(getString(R.string.photo_library_uc));
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, mPosition);
            setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();
        } else {
            // The remaining case is camera only, handled like the library case but with the camera
            // result code.
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, mPosition);
            setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
            finish();
        }

    }


    /**
     * Tints every item except the one with viewId in the grey selector colour, leaving the
     * selected item's tint as the caller set it.
     */
    private void resetLineMenuColors(Menu menu, int viewId) {

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() != viewId) {
                DrawableCompat.setTint(menu.getItem(i).getIcon(), getResources().getColor(R.color.lineSelectorGray));
            }
        }

    }

    /**
     * Does nothing when the view model already has a base image, as after a configuration change,
     * so the files are not read again.
     */
    private void initializeFiles() {

        if (viewModel.getBaseImage().getValue() == null) {

            // Create capture file if it doesn't exist.
            File f = new File(mMediaDirectory, String.format("capture_%s", mBaseImageFileNameWithExt));
            // The capture copy is made only when it is missing, so it keeps the first unannotated
            // photo. Later saves overwrite the original, but each edit is still flattened onto the
            // clean copy.
            if (!f.exists()) {
                try {
                    Utilities.copyFile(new File(mMediaDirectory, mBaseImageFileNameWithExt), f);
                } catch (IOException e) {
                    Utilities.logException(e);
                }
            }

            // Load base image into bitmap, preferring a PNG capture if one exists.
            String pngFileName = String.format("capture_%s",
                    mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$",".png"));

            File pngTestFile = new File(mMediaDirectory, pngFileName);
            if (!pngTestFile.exists()) {
                pngFileName = String.format("capture_%s", mBaseImageFileNameWithExt);
            }

            final Bitmap baseImage = ImageUtils.loadImageByPath(mMediaDirectory, pngFileName);
            viewModel.setBaseImage(baseImage);

            // Named like the PNG capture; for "IMG_1.jpg" this is "overlay_IMG_1.png", and a .png
            // photo keeps its name after the prefix.
            File overlayFile = new File(mMediaDirectory,
                    String.format("overlay_%s",
                            mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$",".png")));

            if (overlayFile.exists()) {
                BitmapFactory.Options o = new BitmapFactory.Options();

                // A mutable bitmap can be used directly as the drawing bitmap.
                o.inMutable = true;
                mOverlayImage = BitmapFactory.decodeFile(overlayFile.getPath(), o);
            }
        }
    }

    /**
     * Restores only keys that were saved before, so the default in each getter is never read and
     * missing settings keep the view model's values.
     */
    private void loadLastUsedDrawingSettings() {

        if (mPrefs != null && mCurrentUserId > 0) {

            if (mPrefs.contains(mColorMenuItemKey)) {
                viewModel.setActiveColorsMenuItem(mPrefs.getInt(mColorMenuItemKey, R.id.drawing_color_red));
            }

            if (mPrefs.contains(mLineMenuItemKey)) {
                viewModel.setActiveLineMenuItem(mPrefs.getInt(mLineMenuItemKey, R.id.drawing_line_2));
            }

            if (mPrefs.contains(mLastToolKey)) {
                // The stored string is the enum name written by the tool menu, which valueOf turns
                // back into the tool.
                viewModel.setActiveTool(DrawingTool.valueOf(mPrefs.getString(mLastToolKey, DrawingViewModel.DEFAULT_TOOL.toString())));
            }

            if (mPrefs.contains(mToolMenuItemKey)) {
                viewModel.setActiveToolMenuItem(mPrefs.getInt(mToolMenuItemKey, R.id.drawing_tool_arrow));
            }

            if (mPrefs.contains(mLastPaintColorKey)) {
                viewModel.setCurrentPaintColor(mPrefs.getInt(mLastPaintColorKey, Color.RED));
            }

            if (mPrefs.contains(mLastLineSizeKey)) {
                viewModel.setSelectedLineSize(mPrefs.getInt(mLastLineSizeKey, 1));
            }

        }

    }

    private void savePhotoFiles(String mediaDirectory) {
        // With no media directory nothing is written, not even the field value.
        if (Utilities.stringIsBlank(mediaDirectory)) return;

        int photoQualityMax = Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE; // save at Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE for large photo

        String fileNameWithExt = mBaseImageFileNameWithExt;

        // Set before the modification check, so the caller gets the file name even when nothing
        // was drawn.
        if (!mInlinePhoto) {
            getIntent().putExtra("fieldValueString", fileNameWithExt);
        }

        // An unchanged drawing writes no files.
        if (!drawView.isDrawingModified()) {
            return;
        }

        String origFileExtension = Utilities.getFileExtension(fileNameWithExt);
        // Defaults to .jpg at "jpgmed" quality, and either can be overridden by the caller's
        // extras.
        String fileExtension = ".jpg";
        String photoQuality = "jpgmed";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("photoFileExt") != null) {
                fileExtension = extras.getString("photoFileExt");
            }
            if (extras.getString("photoQuality") != null) {
                photoQuality = extras.getString("photoQuality");
            }
        }

        // Keep the .jpeg extension if the original file used it.
        if (".jpeg".equalsIgnoreCase(origFileExtension)) {
            if (fileExtension != null && fileExtension.equalsIgnoreCase(".jpg")) {
                fileExtension = ".jpeg";
            }
        }

        // Removes a trailing image extension, so "IMG_1.JPEG" becomes "IMG_1"; the output files
        // are named from this stem.
        String strippedFileName = fileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");

        boolean shouldUseLocation = Utilities.permissionLocation(this);

        Bitmap overlayBitmap = drawView.getBitmap();
        Bitmap annotatedImage = overlayBitmap;
        Bitmap baseImage = viewModel.getBaseImage().getValue();
        if (baseImage != null) {
            // The screen-sized overlay is stretched to the base image before flattening. An
            // 800x600 overlay over a 4000x3000 photo is scaled five times on each axis.
            annotatedImage = Bitmap.createScaledBitmap(annotatedImage, baseImage.getWidth(), baseImage.getHeight(), false);
            annotatedImage = ImageUtils.flattenImages(baseImage, annotatedImage);
        } else {
            // Without a base image nothing is written, though the field value set above stays in
            // the intent.
            Utilities.logError(TAG, String.format("Base Image Null. Filename: %s", fileNameWithExt ));
            return;
        }

        ExifInterface oldExifInterface = null;

        File f = new File(mediaDirectory, strippedFileName+fileExtension);
        // The EXIF of the existing file is read before the file is deleted, so its metadata can be
        // copied onto the new image.
        if (f.exists()) {

            try {
                ExifInterface exifInterface = new ExifInterface(String.format("%s/%s%s", mediaDirectory, strippedFileName, fileExtension));
                oldExifInterface = exifInterface;
            } catch (IOException e) {
                Utilities.logException(e);
            }

            f.delete();
        }

        // The thumbnail is deleted and written again from the flattened image at the thumbnail
        // size, with quality 100.
        File thumbNail = new File(mediaDirectory, String.format("thumb_%s.jpg", strippedFileName));
        if (thumbNail.exists()) {
            thumbNail.delete();
        }

        ImageUtils.saveImageJPEG(annotatedImage, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, String.format("thumb_%s", strippedFileName), mediaDirectory, 100);

        String saveFileName = strippedFileName;
        // For .jpeg the name passed includes the extension; otherwise only the stripped stem is
        // passed.
        if (".jpeg".equalsIgnoreCase(fileExtension)) {
            saveFileName = String.format("%s%s", strippedFileName, fileExtension);
        }

        int width = baseImage.getHeight();
        int height = baseImage.getWidth();

        // The cap becomes the base image's larger side, bounded by the constant. A 4000x3000 photo
        // gives at most 4000, and a photo smaller than the constant is not enlarged.
        if (width > height) {
            photoQualityMax = Math.min(width, photoQualityMax);
        } else {
            photoQualityMax = Math.min(height, photoQualityMax);
        }

        ImageUtils.saveImage(annotatedImage, photoQualityMax, saveFileName, mediaDirectory, photoQuality);

        // Copied EXIF is written only to non-PNG output. When there was no earlier file, the image
        // is geotagged instead, but only if the field needs GPS and location permission is
        // granted.
        if (oldExifInterface != null) {
            try {
                if (!".png".equalsIgnoreCase(fileExtension)) {
                    ExifInterface newExif = new ExifInterface(String.format("%s/%s%s", mediaDirectory, strippedFileName, fileExtension));
                    ImageUtils.copyExif(newExif, oldExifInterface, false);
                    newExif.saveAttributes();
                }
            } catch (IOException ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("%s on file: %s%s", ex.getMessage(), strippedFileName, fileExtension));
            }
        } else {
            if (mField.getGpsRequired() && shouldUseLocation) {
                ImageUtils.MarkGeoTagImage(String.format("%s/%s%s", mediaDirectory, strippedFileName, fileExtension), getApplicationContext(), null);
            }
        }

        // The overlay's own file is replaced with the drawing at screen size, so the next session
        // can reload the strokes separately from the photo.
        File overlayFile = new File(mediaDirectory,
                String.format("overlay_%s",
                        fileNameWithExt.replaceAll("(?i)\\.jpeg$|(?i)\\.jpg$",".png")));

        if (overlayFile.exists()) {
            overlayFile.delete();
        }

        ImageUtils.saveImagePNG(overlayBitmap, overlayBitmap.getWidth(), overlayBitmap.getHeight(), String.format("overlay_%s", strippedFileName), mediaDirectory);
    }

    /**
     * Hands back the note and marks the field modified, which also happens when the drawing was
     * left unchanged.
     */
    private void cleanupAndFinish() {
        getIntent().putExtra("comment", mComment);
        setResult(RESULT_OK, getIntent());

        if (mField != null) {
            mField.setModified(true);
        }

        finish();
    }

    /**
     * Leaving therefore goes through the home or done items, which always save first.
     */
    @Override
    public void onBackPressed() {
        // Prevent back button
    }

    /**
     * Stores the current form's submission id and the note. onCreate reads the note back when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        GlobalState globalState = GlobalState.getInstance();

        if (globalState.currentForm != null) {
            outState.putString("currentFormInstanceId",globalState.currentForm.getSubmissionId());
        }

        // Save comment
        outState.putString("comment", mComment);

        // Called after the values are added, so they are included in the saved state.
        super.onSaveInstanceState(outState);
    }


}
