/*
 * Shows one task's details and lets the user act on it: title, description, status, priority, due
 * days, address with a driving route map, attachment thumbnails and project. onCreate gets the
 * form from global state or the local database, fills the views and wires the buttons. When the
 * map is ready, the location permission is checked and the device's last location is fetched.
 * renderMap then asks for directions on a pool thread and draws the route back on the main thread.
 * Three AsyncTasks hold the activity weakly and do network and database work: assigning or
 * unassigning a group dispatch, and loading a dispatch form to open in FormActivity. mCurrentForm
 * is the state they read and change.
 */
package com.sydadex.fastfield;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.maps.DirectionsApi;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.TravelMode;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.NestedSupportMapFragment;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Map callbacks arrive through onMapReady, which is registered with getMapAsync only when the form
 * has a location and the device has connectivity. Otherwise the map and all of its routing code
 * are never reached.
 */
public class TaskOverviewActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "TaskOverviewActivity";

    /**
     * Which store the form came from. INSTANCE together with a non-blank mFormInstanceId selects
     * the instance lookup. DISPATCH with a positive dispatch id lets the action button load the
     * dispatch into a form. Null counts as neither.
     */
    private FormDataSource mFormDataSource;
    /**
     * The task shown on screen. It is set in onCreate and later changed in place by the assign and
     * unassign tasks, which flip its group flag from their background threads.
     */
    private Form mCurrentForm;
    /**
     * Zero means no dispatch id was passed. In that case onCreate first tries the form held in
     * global state, and the action button closes the screen unless the form is a group dispatch.
     */
    private int mFormDispatchId;
    /**
     * Read only when mFormDataSource is INSTANCE; a blank value makes onCreate fall back to the
     * dispatch lookup.
     */
    private String mFormInstanceId;

    private MaterialButton mBtnUpdate;
    private Button mBtnTaskAction;
    private Button mBtnTaskUnassign;
    private TextView mTxtTaskNavDuration;
    private TextView mTxtTaskNavDistance;

    private GoogleMap mGoogleMap;

    // Default camera position (USA) used when no route can be shown
    private final LatLng mDefaultLatLng = new LatLng(39.8281750, -98.5795000);

    /**
     * Stays false until a permission check or a permission result grants fine location. While it
     * is false, getDeviceLocation skips the location lookup, so renderMap has no origin and draws
     * no route.
     */
    private boolean mLocationPermissionGranted;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult. A
     * result with any other code leaves the flag false.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Last location returned by the fused provider; it may be null. A failed lookup leaves the
     * earlier value in place, so a later render can reuse it.
     */
    private Location mLastKnownLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_overview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Construct a FusedLocationProviderClient.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        final NestedScrollView nestedScrollView = findViewById(R.id.view_task_overview_scroller);

        final TextView titleText = findViewById(R.id.txt_task_overview_title);
        final TextView descriptionText = findViewById(R.id.txt_task_overview_description);

        final MaterialButton statusButton = findViewById(R.id.btn_task_overview_status);
        final MaterialButton priorityButton = findViewById(R.id.btn_task_overview_priority);
        final MaterialButton dueDaysButton = findViewById(R.id.btn_task_overview_due_days);

        final ImageView startNavImage = findViewById(R.id.img_task_overview_start_nav_icon);
        final TextView startNavText = findViewById(R.id.txt_task_overview_start_nav);

        mTxtTaskNavDuration = findViewById(R.id.txt_task_overview_nav_duration);
        mTxtTaskNavDistance = findViewById(R.id.txt_task_overview_nav_distance);

        final FragmentContainerView mapContainerView = findViewById(R.id.container_map_task_overview_nav);

        mBtnUpdate = findViewById(R.id.btn_task_overview_update);
        final TextView addressText = findViewById(R.id.txt_task_overview_address);

        final TextView viewAllPhotosText = findViewById(R.id.txt_task_overview_view_all_photos);
        final ImageView imgAttach1 = findViewById(R.id.img_task_overview_attach1);
        final ImageView imgAttach2 = findViewById(R.id.img_task_overview_attach2);
        final ImageView imgAttach3 = findViewById(R.id.img_task_overview_attach3);

        final TextView projectText = findViewById(R.id.txt_task_overview_project);

        mBtnTaskAction = findViewById(R.id.btn_task_overview_action);
        mBtnTaskUnassign = findViewById(R.id.btn_task_unassign);

        // A recreated activity reads the same three keys that onSaveInstanceState writes. The form
        // itself is not saved and is looked up again below.
        if (savedInstanceState != null) {
            mFormDispatchId = savedInstanceState.getInt("dispatchId", 0);
            mFormInstanceId = savedInstanceState.getString("instanceId");
            mFormDataSource = (FormDataSource) savedInstanceState.getSerializable("formDataSource");
        } else {
            mFormDispatchId = getIntent().getIntExtra("dispatchId", 0);
            mFormInstanceId = getIntent().getStringExtra("instanceId");
            mFormDataSource = (FormDataSource) getIntent().getSerializableExtra("formDataSource");
        }

        if (mFormDispatchId == 0) {
            // No dispatch id, so use the form held in global state.
            mCurrentForm = GlobalState.getInstance().currentForm;
        }

        // Reached when a dispatch id was given or when global state held no form. INSTANCE with a
        // non-blank instance id loads the saved instance. Every other case looks up the dispatch
        // by id, even id 0. A database exception is only logged and leaves the form null.
        if (mCurrentForm == null) {
            try {
                DBAdapter db = new DBAdapter(this);
                if (mFormDataSource != null && mFormDataSource.equals(FormDataSource.INSTANCE) && !Utilities.stringIsBlank(mFormInstanceId)) {
                    mCurrentForm = db.formInstanceGet(mFormInstanceId);
                } else {
                    mCurrentForm = db.formDispatchGet(mFormDispatchId);
                }
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("db.formDispatchGet error: %s", e.getMessage()));
            }
        }

        // Every later step reads mCurrentForm, so a missing form ends the screen. The return stops
        // onCreate from wiring views against null after finish() is requested.
        if (mCurrentForm == null) {
            Utilities.logError(TAG, "mCurrentForm is null in onCreate. Exiting activity.");
            finish();
            return;
        }

        // Action button setup. A group dispatch offers self-assignment in green. A dispatch opened
        // as an instance can only close. A dispatch with a non-blank user group id gets start form
        // plus unassign. Dispatch id 0 closes. A dispatch that matches none of these keeps the
        // layout's own button text.
        if (mCurrentForm.isGroupDispatch()) {
            mBtnTaskAction.setText(R.string.assign_to_me);
            mBtnTaskAction.setBackgroundColor(getResources().getColor(R.color.mediumGreen));
        } else if (mFormDispatchId != 0) {
            if (mFormDataSource != null && mFormDataSource.equals(FormDataSource.INSTANCE)) {
                mBtnTaskAction.setText(R.string.close);
            } else if (!mCurrentForm.isGroupDispatch() && !Utilities.stringIsBlank(mCurrentForm.getUserGroupUniqueId())) {
                showStartFormAndUnassignButtons();
            }
        } else {
            mBtnTaskAction.setText(R.string.close);
        }

        // The icon and its label both start navigation to the form's location through
        // MappingUtils.
        startNavImage.setOnClickListener((View v) -> {
            MappingUtils.startNavigation(mCurrentForm, this);
        });

        startNavText.setOnClickListener((View v) -> {
            MappingUtils.startNavigation(mCurrentForm, this);
        });

        // Does nothing until onMapReady has stored the map. The button hides itself here and the
        // next render shows it again. This also lets the user redraw with a route after granting
        // location permission.
        mBtnUpdate.setOnClickListener((View v) -> {
           // Update MAP.
            if (mGoogleMap != null) {
                getDeviceLocation(mGoogleMap);
                mBtnUpdate.setVisibility(View.INVISIBLE);
            }
        });

        // For a positive dispatch id from the DISPATCH source, attachments are read from the
        // shared dispatch attachments directory. Otherwise they come from the form's own media
        // directory, keyed by its submission id. path is assigned exactly once on each branch,
        // which keeps it effectively final for the click lambdas below.
        String path;
        final List<DispatchAttachment> dispatchAttachments = mCurrentForm.getDispatchAttachments();
        if (mFormDispatchId > 0 && mFormDataSource != null && mFormDataSource.equals(FormDataSource.DISPATCH)) {
            path = Utilities.getDispatchAttachmentsStorageDirectory();
        } else {
            path = Utilities.getFormMediaDirectoryPath(mCurrentForm.getSubmissionId());
        }

        // Each thumbnail gets a click handler only when an attachment exists at its index, so
        // get(0), get(1) and get(2) stay in range. A thumbnail without an attachment gets no
        // handler.
        if (!Utilities.stringOrListIsEmpty(dispatchAttachments)) {
            imgAttach1.setOnClickListener((View v) -> {
                ImageUtils.viewImage(this, path, dispatchAttachments.get(0).getMediaKey());
            });
        }

        if (!Utilities.stringOrListIsEmpty(dispatchAttachments) && dispatchAttachments.size() > 1) {
            imgAttach2.setOnClickListener((View v) -> {
                ImageUtils.viewImage(this, path, dispatchAttachments.get(1).getMediaKey());
            });
        }

        if (!Utilities.stringOrListIsEmpty(dispatchAttachments) && dispatchAttachments.size() > 2) {
            imgAttach3.setOnClickListener((View v) -> {
                ImageUtils.viewImage(this, path, dispatchAttachments.get(2).getMediaKey());
            });
        }

        // Passes the whole attachment list and the same directory, so the list screen loads files
        // from the place the thumbnails read. The handler is set even while the link stays hidden,
        // which is the case with three or fewer attachments.
        viewAllPhotosText.setOnClickListener((View v) -> {
            if (!isFinishing()) {
                Intent intent = new Intent();
                intent.setClass(this, DispatchAttachmentListActivity.class);

                intent.putParcelableArrayListExtra("dispatchAttachmentListKey", (ArrayList<? extends Parcelable>) dispatchAttachments);
                intent.putExtra("dispatchAttachmentsPath", path);

                startActivity(intent);
            }
        });

        // On tap, a group dispatch first asks for confirmation before assigning. A positive
        // dispatch id from DISPATCH loads the form and opens it. Anything else just closes. The
        // finishing and destroyed checks stop a late tap from starting work on a dead activity.
        mBtnTaskAction.setOnClickListener((View v) -> {
            if (!isFinishing() && !isDestroyed()) {
                if (mCurrentForm != null && mCurrentForm.isGroupDispatch()) {
                    // Verify assignment.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.assign_task)
                            .setCancelable(false)
                            .setMessage(R.string.tasks_group_assign_task_msg)
                            .setPositiveButton(R.string.assign, (@NonNull DialogInterface dialog, int which) -> {
                                // The dialog can outlive the activity, so its state is checked
                                // again before the task starts.
                                if (!isFinishing() && !isDestroyed()) {
                                    new AssignGroupDispatchTask(this).execute(mFormDispatchId);
                                }
                            })
                            .setNegativeButton(R.string.cancel, (@NonNull DialogInterface dialog, int which) -> {})
                            .show();
                } else if (mFormDispatchId > 0 && mFormDataSource != null && mFormDataSource.equals(FormDataSource.DISPATCH)) {
                    new LoadFormDispatchByIdentifierTask(this).execute(mFormDispatchId);
                } else {
                    finish();
                }
            }
        });

        // Unassigns only when the form carries a user group id, the same condition under which
        // onCreate made this button visible. Any other case closes the screen.
        mBtnTaskUnassign.setOnClickListener((View v) -> {
            if (!isFinishing() && !isDestroyed()) {
                if (mCurrentForm != null && !Utilities.stringIsBlank(mCurrentForm.getUserGroupUniqueId())) {
                    new UnassignGroupDispatchTask(this).execute(mFormDispatchId);
                } else {
                    finish();
                }
            }
        });

        if (mCurrentForm != null) {
            // Task title.
            if (!Utilities.stringIsBlank(mCurrentForm.getDispatchTitle())) {
                titleText.setText(mCurrentForm.getDispatchTitle());
            } else {
                titleText.setText(R.string.details);
            }

            // Description.
            if (!Utilities.stringIsBlank(mCurrentForm.getDispatchMessage())) {
                descriptionText.setText(mCurrentForm.getDispatchMessage());
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // Status.
            if (!Utilities.stringIsBlank(mCurrentForm.getWorkflowStatus())) {
                int accountId = GlobalState.getInstance().getCurrentAccountId();
                int userId = GlobalState.getInstance().getCurrentUserId();

                statusButton.setText(mCurrentForm.getWorkflowStatus());
                statusButton.setBackgroundColor(Color.parseColor(TasksUtils.getTaskStatusHexColorByStatusName(this, mCurrentForm.getWorkflowStatus(), accountId, userId, mCurrentForm.getFormId())));
            } else {
                statusButton.setText(R.string.status_not_set);
                statusButton.setBackgroundColor(Color.parseColor("#555555"));
            }

            // Priority.
            Priority priority = mCurrentForm.getPriority();
            // A null priority is shown with the not-set text and the NONE priority's color.
            if (priority != null) {
                priorityButton.setText(priority.priorityNameLocalized());
                priorityButton.setBackgroundColor(this.getResources().getColor(priority.priorityColor()));
            } else {
                priorityButton.setText(R.string.priority_not_set);
                priorityButton.setBackgroundColor(this.getResources().getColor(Priority.NONE.priorityColor()));
            }

            // Due date.
            if (!Utilities.stringIsBlank(mCurrentForm.getDueDate())) {
                // The due date is converted to the database format and then to a signed day count
                // string. A leading minus marks it overdue: "-3" gets the overdue plural for three
                // days in the overdue text color, while "5" gets the plain plural in black.
                String dueDays = Utilities.getDueDayCount(Utilities.offsetDateTimeStringToDbFormatString(mCurrentForm.getDueDate()));
                boolean overdue = dueDays.startsWith("-");

                dueDaysButton.setText(getDueDaysText(dueDays, overdue));
                if (overdue) {
                    dueDaysButton.setTextColor(this.getResources().getColor(R.color.formListDueDateOverdueText));
                } else {
                    dueDaysButton.setTextColor(this.getResources().getColor(R.color.black));
                }
            } else {
                dueDaysButton.setText(R.string.due_days_not_set);
            }

            // Address.
            if (mCurrentForm.getLocation() != null) {
                if (Utilities.deviceHasConnectivity()) {
                    addressText.setText(mCurrentForm.getLocation().getAddress());

                    final NestedSupportMapFragment mapFragment = (NestedSupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.container_map_task_overview_nav);

                    if (mapFragment != null) {
                        // Whenever the fragment invokes this listener, the scroll view is told not
                        // to intercept the current touch stream. Map drags then pan the map
                        // instead of scrolling the page.
                        mapFragment.setListener(() -> nestedScrollView.requestDisallowInterceptTouchEvent(true));
                        mapFragment.getMapAsync(this);
                    }
                } else {
                    startNavImage.setVisibility(View.GONE);
                    startNavText.setVisibility(View.GONE);
                    mTxtTaskNavDuration.setVisibility(View.GONE);
                    mTxtTaskNavDistance.setVisibility(View.GONE);
                    mapContainerView.setVisibility(View.GONE);
                    mBtnUpdate.setVisibility(View.GONE);

                    addressText.setText(
                            String.format("%s %s \n(%s)",
                                    getString(R.string.address),
                                    mCurrentForm.getLocation().getAddress(),
                                    getString(R.string.map_no_internet_no_display)));
                }
            } else {
                startNavImage.setVisibility(View.GONE);
                startNavText.setVisibility(View.GONE);
                mTxtTaskNavDuration.setVisibility(View.GONE);
                mTxtTaskNavDistance.setVisibility(View.GONE);
                mapContainerView.setVisibility(View.GONE);
                mBtnUpdate.setVisibility(View.GONE);

                addressText.setText(
                        String.format("%s %s", getString(R.string.address), getString(R.string.not_set)));
            }

            // Attachments.
            if (!Utilities.stringOrListIsEmpty(mCurrentForm.getDispatchAttachments())) {
                // One attachment is shown alone at a fixed 225 dp. Two or more split the screen
                // width minus 20 dp into thirds. For example, on a 1080 px wide screen where 20 dp
                // converts to 60 px, len is (1080 - 60) / 3 = 340 px. Bitmaps are decoded sampled
                // to these bounds rather than at full size.
                int attachmentsCount = dispatchAttachments.size();
                int screenWidth = Utilities.getScreenWidthPx(this);
                final int dp20 = (int) ImageUtils.convertDpToPixel(20f);
                final int fixedLen = (int) ImageUtils.convertDpToPixel(225f);
                int len = (screenWidth - dp20) / 3;

                if (attachmentsCount == 1) {
                    // Set the size of the imageView
                    imgAttach1.setVisibility(View.VISIBLE);
                    imgAttach1.setMaxHeight(fixedLen);
                    imgAttach1.setMaxWidth(fixedLen);
                    Bitmap bitmap = ImageUtils.decodeSampledBitmapFromPath(path,
                            dispatchAttachments.get(0).getMediaKey(),
                            fixedLen,
                            fixedLen);
                    imgAttach1.setImageBitmap(bitmap);
                } else if (attachmentsCount > 1) {
                    imgAttach1.setVisibility(View.VISIBLE);
                    imgAttach1.setMaxHeight(len);
                    imgAttach1.setMaxWidth(len);
                    Bitmap bitmap = ImageUtils.decodeSampledBitmapFromPath(path,
                    dispatchAttachments.get(0).getMediaKey(),
                            len,
                            len);
                    imgAttach1.setImageBitmap(bitmap);

                    imgAttach2.setVisibility(View.VISIBLE);
                    imgAttach2.setMaxHeight(len);
                    imgAttach2.setMaxWidth(len);
                    bitmap = ImageUtils.decodeSampledBitmapFromPath(path,
                            dispatchAttachments.get(1).getMediaKey(),
                            len,
                            len);
                    imgAttach2.setImageBitmap(bitmap);

                    if (attachmentsCount > 2) {
                        imgAttach3.setVisibility(View.VISIBLE);
                        imgAttach3.setMaxHeight(len);
                        imgAttach3.setMaxWidth(len);
                        bitmap = ImageUtils.decodeSampledBitmapFromPath(path,
                                dispatchAttachments.get(2).getMediaKey(),
                                len,
                                len);
                        imgAttach3.setImageBitmap(bitmap);
                    }

                    // Only the first three attachments get thumbnails; the view-all link appears
                    // only when there are more.
                    if (attachmentsCount > 3) {
                        viewAllPhotosText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Project.
            if (!Utilities.stringIsBlank(mCurrentForm.getProject())) {
                projectText.setText(mCurrentForm.getProject());
            } else {
                projectText.setText(R.string.not_set);
            }
        }
    }

    /**
     * Called from onCreate for a dispatch with a user group id, and from AssignGroupDispatchTask
     * after a successful assignment. It reveals the unassign button and turns the action button
     * into start form, so a later tap takes the DISPATCH branch of the action handler.
     */
    private void showStartFormAndUnassignButtons() {
        if (mBtnTaskAction != null && mBtnTaskUnassign != null) {
            mBtnTaskUnassign.setVisibility(View.VISIBLE);
            mBtnTaskAction.getLayoutParams().width = 0;
            mBtnTaskAction.setBackgroundColor(getResources().getColor(R.color.login_button_default));
            mBtnTaskAction.setText(R.string.start_form);
        }
    }

    /**
     * Turns a signed day count string into a plural resource text using its absolute value. For
     * example, "-3" with overdue true picks the overdue plural with 3, and "5" picks the plain
     * plural with 5. A value that is not an integer is logged, and the not-set text is returned.
     */
    private String getDueDaysText(String dueDays, boolean overdue) {
        String dueDateText = getString(R.string.due_days_not_set);
        try {
            int days = Math.abs(Integer.parseInt(dueDays));

            if (overdue) {
                dueDateText = getResources().getQuantityString(R.plurals.due_days_overdue, days, days);
            } else {
                dueDateText = getResources().getQuantityString(R.plurals.due_days, days, days);
            }
        } catch (NumberFormatException e) {
            Utilities.logError(TAG, String.format("Unable to parse due days string: %s", dueDays));
        }
        return dueDateText;
    }

    /**
     * Saves only the identifiers onCreate needs to reload the form, because the form object is
     * looked up again after recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("dispatchId", mFormDispatchId);
        outState.putSerializable("formDataSource", mFormDataSource);
        outState.putString("instanceId", mFormInstanceId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the main thread once the fragment's map exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // Get access to user device location.
        getLocationPermission();

        // Locate the device and render the route on the map.
        getDeviceLocation(mGoogleMap);
    }

    /**
     * await() blocks the calling thread until the directions response arrives, so this runs off
     * the main thread. The origin is a "lat,lng" string, the destination is the address text, and
     * departure is now. On any failure an error dialog is shown if the activity is alive, and null
     * is returned.
     */
    private DirectionsResult getDirectionsDetails(String origin, String destination, TravelMode mode) {
        Instant now = Instant.now();
        try {
            return DirectionsApi.newRequest(GlobalState.getInstance().getGeoApiContext())
                    .mode(mode)
                    .origin(origin)
                    .destination(destination)
                    .departureTime(now)
                    .await();
        } catch (Exception ex) {
            // show error
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("getDirectionsDetailsError: %s", ex.getMessage()));

            // The request runs off the main thread, so the dialog is built and shown on it.
            runOnUiThread(() -> {
                AlertDialog alertDialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.routing_error)
                        .setMessage(R.string.routing_error_msg)
                        .create();
                if (!isFinishing() && !isDestroyed()) {
                    alertDialog.show();
                }
            });
        }
        // Reached only after a failure. Callers treat null as no route and draw nothing.
        return null;
    }

    /**
     * Places a red default marker at the end of the first route's first leg, and a label marker
     * showing the start string at its start. The label's anchor comes from the icon generator, so
     * the generated icon sits against the start point the way the generator laid it out.
     */
    private void addMarkersToMap(DirectionsResult directionsResult, GoogleMap mGoogleMap) {
        mGoogleMap.addMarker(new MarkerOptions()
                .position(new LatLng(directionsResult.routes[0].legs[0].endLocation.lat,directionsResult.routes[0].legs[0].endLocation.lng))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setColor(getResources().getColor(R.color.whiteSlightlyTransparent));

        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(getText(R.string.start)))).
                position(new LatLng(directionsResult.routes[0].legs[0].startLocation.lat,directionsResult.routes[0].legs[0].startLocation.lng)).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Fits the camera to the route's bounding box with 30 dp of padding converted to pixels,
     * keeping both endpoints and the line away from the map edges. moveCamera jumps there without
     * animation.
     */
    private void positionCameraToRoute(DirectionsRoute route, GoogleMap mGoogleMap) {
        LatLng sw = new LatLng(route.bounds.southwest.lat, route.bounds.southwest.lng);
        LatLng ne = new LatLng(route.bounds.northeast.lat, route.bounds.northeast.lng);

        int mapPadding = Math.round(ImageUtils.convertDpToPixel(30f));

        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne), mapPadding));
    }

    /**
     * The overview polyline arrives as an encoded path string. PolyUtil decodes it into points,
     * which are drawn as one line in the route color.
     */
    private void addPolyline(DirectionsResult directionsResult, GoogleMap mGoogleMap) {
        List<LatLng> decodedPath = PolyUtil.decode(directionsResult.routes[0].overviewPolyline.getEncodedPath());

        mGoogleMap.addPolyline(new PolylineOptions().addAll(decodedPath).color(getResources().getColor(R.color.navMapRoute)));
    }

    /**
     * Reads the first leg of the first route. The request has one origin and one destination and
     * no waypoints, so each route has a single leg.
     */
    private String getRouteDistance(DirectionsResult directionsResult) {
        return directionsResult.routes[0].legs[0].distance.humanReadable;
    }

    private String getRouteDuration(DirectionsResult directionsResult) {
        return directionsResult.routes[0].legs[0].duration.humanReadable;
    }

    /**
     * Distance gets a trailing comma because it is shown just before the duration, for example
     * "12.4 km," followed by "18 mins".
     */
    private void populateDistanceAndDuration(DirectionsResult directionsResult) {
        mTxtTaskNavDistance.setText(
                String.format("%s,", getRouteDistance(directionsResult)));
        mTxtTaskNavDuration.setText(getRouteDuration(directionsResult));
    }

    /**
     * Only fine location is checked, while both fine and coarse location are requested. When the
     * permission is missing, the flag keeps its current value until onRequestPermissionsResult
     * runs.
     */
    private void getLocationPermission() {
        // Request location permission, so that we can get the location of the
        // device. The result of the permission request is handled by a callback,
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is reset first, so any result other than a grant for this request code leaves
        // location off.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                } else {
                    // A denial shows a dialog with a tinted icon. mutate() gives this drawable its
                    // own state, so the color filter does not spread to other users of the same
                    // resource.
                    Drawable dialogIcon = ContextCompat.getDrawable(this, R.drawable.location_disabled).mutate();
                    dialogIcon.setColorFilter(getResources().getColor(R.color.navigation_bar), PorterDuff.Mode.MULTIPLY);

                    new AlertDialog.Builder(this)
                            .setIcon(dialogIcon)
                            .setTitle(R.string.location_permissions_disabled)
                            .setMessage(R.string.location_permissions_disabled_msg)
                            .setPositiveButton(R.string.ok, (@NonNull DialogInterface dialog, int which) -> {})
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * getLastLocation can throw SecurityException if the permission was revoked after the flag was
     * set. That case is only logged and nothing is rendered. Every other path ends in renderMap,
     * whether or not a location was found.
     */
    private void getDeviceLocation(GoogleMap mGoogleMap) {
        /*
        * Get the best and most recent location of the device, which may be null in rare
        * cases when a location is not available.
        */
        try {
            if (mLocationPermissionGranted) {
                mFusedLocationProviderClient.getLastLocation()
                        .addOnCompleteListener(this, task -> {
                            if (task.isSuccessful()) {
                                // Render the route from the device's last known location.
                                mLastKnownLocation = task.getResult();
                                renderMap(mGoogleMap);
                            } else {
                                // On failure mLastKnownLocation is not overwritten, so a location
                                // from an earlier call can still drive the route.
                                Utilities.logInfo(TAG, "Current location is null.");
                                Utilities.logError(TAG, String.format("getDeviceLocation - onComplete non-location Reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown"));
                                renderMap(mGoogleMap);
                            }
                        });
            } else {
                renderMap(mGoogleMap);
            }
        } catch(SecurityException ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("getDeviceLocation - Exception: %s", ex.getMessage()));
        }
    }

    private void renderMap(GoogleMap mGoogleMap) {
        // Needs both a known device location and an address on the form; otherwise the camera just
        // moves to the default point. The origin uses the default string form of each double, for
        // example "40.7128,-74.006". The destination is sent as address text for the directions
        // service to resolve.
        if (mLastKnownLocation != null && MappingUtils.formHasAddressLocation(mCurrentForm)) {
            String origin = String.format("%s,%s", mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            String destination = mCurrentForm.getLocation().getAddress();
            // Calculate directions off the main thread, which may not wait on the network; the
            // route is drawn back on it.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                DirectionsResult directionsResult = getDirectionsDetails(origin, destination, TravelMode.DRIVING);

                runOnUiThread(() -> {
                    // The activity may have finished while the request ran, so drawing is skipped
                    // then, and also when getDirectionsDetails returned null.
                    if (directionsResult != null && !isFinishing() && !isDestroyed()) {
                        populateDistanceAndDuration(directionsResult);
                        addPolyline(directionsResult, mGoogleMap);
                        positionCameraToRoute(directionsResult.routes[0], mGoogleMap);
                        addMarkersToMap(directionsResult, mGoogleMap);
                    }
                });
            });
        } else {
            mGoogleMap.moveCamera(CameraUpdateFactory
                    .newLatLng(mDefaultLatLng));
        }

        // The update button reappears after every render, once any route request is under way.
        // Tapping it hides the button until the next render.
        mBtnUpdate.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item is reported as handled, but only the home arrow does anything: it closes the
        // screen.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Unassigns a dispatch on the server, then sets the local group flag back to true so the
     * dispatch is again a group dispatch. If that local update fails, the server assignment is
     * restored before the error is logged and false is returned. The activity is held weakly, and
     * every callback checks that it is still alive. On success the screen closes; otherwise an
     * offline or error dialog is shown.
     */
    private static class UnassignGroupDispatchTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<TaskOverviewActivity> activity;
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private int mDispatchId;
        /**
         * Set in doInBackground and read in onPostExecute. It stays false when the activity was
         * already gone before the check.
         */
        private boolean mIsOnline;

        private static final String TAG = "UnassignGroupDispatchTask";

        UnassignGroupDispatchTask(TaskOverviewActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.showProgress(activity.get(), activity.get().getString(R.string.assigning_task));
            }
        }

        @Override
        protected void onCancelled() {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean wasSuccessful = false;
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                try {
                    // params[0] must be the int dispatch id passed by the click handler. Any other
                    // type throws here and is caught by the outer handler.
                    mDispatchId = (int) params[0];

                    // check connectivity.
                    mIsOnline = Utilities.isNetworkAvailable();
                    if (mIsOnline) {
                        try {
                            GatekeeperApiClient.getInstance().groupDispatchUnAssign(mDispatchId);

                            // update local db.
                            boolean isDispatchUpdated = LibraryUtils.formDispatchUpdateIsGroupDispatch(mDispatchId, true, activity.get());

                            // The server change comes first. If the local write fails, the server
                            // is assigned again to match the unchanged local record, and the
                            // thrown exception turns this into a logged failure.
                            if (isDispatchUpdated) {
                                activity.get().mCurrentForm.setGroupDispatch(true);
                                wasSuccessful = true;
                            } else {
                                GatekeeperApiClient.getInstance().groupDispatchAssign(mDispatchId);
                                throw new IllegalStateException(
                                        String.format(
                                                "Error updating isGroupDispatch to true for dispatch ID %s",
                                                mDispatchId));
                            }
                        } catch (Exception ex) {
                            Utilities.logError(TAG, ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("UnAssignGroupDispatchTask error: %s", ex.getMessage()));
                }
            }
            return wasSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.hideProgress();
                // Connectivity is checked before the result, so the must-be-online dialog is the
                // only message shown when there was no network.
                if (!mIsOnline) {
                    new AlertDialog.Builder(activity.get())
                            .setTitle(R.string.offline_or_no_network)
                            .setCancelable(false)
                            .setIcon(R.drawable.wifi_off_red)
                            .setMessage(R.string.tasks_group_assign_must_be_online)
                            .setPositiveButton(
                                    R.string.ok, (@NonNull DialogInterface dialog, int which) -> {})
                            .show();

                } else {
                    // Show error.
                    if (!wasSuccessful) {
                        new AlertDialog.Builder(activity.get())
                                .setTitle(R.string.assignment_error)
                                .setCancelable(false)
                                .setMessage(R.string.tasks_group_unassign_error_msg)
                                .setPositiveButton(
                                        R.string.ok, (@NonNull DialogInterface dialog, int which) -> {
                                        })
                                .show();
                    } else {
                        activity.get().finish();
                    }
                }
            }
        }
    }

    /**
     * This task assigns the dispatch on the server and then clears the local group flag so the
     * dispatch becomes the user's own. On success,
     * the buttons switch to start form and unassign and the screen stays open. When offline, when
     * the task is already assigned, or on failure, a dialog is shown instead.
     */
    private static class AssignGroupDispatchTask extends AsyncTask<Object, String, Boolean> {

        /**
         * Held weakly so that a running task does not keep a closed activity in memory. Each
         * callback reads it again and checks that it is alive before touching the UI.
         */
        private final WeakReference<TaskOverviewActivity> activity;
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private int mDispatchId;
        private boolean mIsOnline;
        /**
         * Set when the server answers the assign call with status 409. The task then reports the
         * task as already assigned instead of showing a generic error.
         */
        private boolean mIsAlreadyAssigned;

        private static final String TAG = "AssignGroupDispatchTask";

        AssignGroupDispatchTask(TaskOverviewActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.showProgress(activity.get(), activity.get().getString(R.string.assigning_task));
            }
        }

        @Override
        protected void onCancelled() {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean wasSuccessful = false;
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                try {
                    // params[0] must be the int dispatch id passed from the confirmation dialog;
                    // any other type is caught and logged below.
                    mDispatchId = (int) params[0];

                    // check connectivity.
                    mIsOnline = Utilities.isNetworkAvailable();
                    if (mIsOnline) {
                        try {
                            // Assigns on the server first, then clears the local group flag. If
                            // the local write fails, the server assignment is undone with an
                            // unassign call and the thrown exception is logged by the generic
                            // handler.
                            GatekeeperApiClient.getInstance().groupDispatchAssign(mDispatchId);

                            // update local db.
                            boolean isDispatchUpdated = LibraryUtils.formDispatchUpdateIsGroupDispatch(mDispatchId, false, activity.get());

                            if (isDispatchUpdated) {
                                activity.get().mCurrentForm.setGroupDispatch(false);
                                wasSuccessful = true;
                            } else {
                                GatekeeperApiClient.getInstance().groupDispatchUnAssign(mDispatchId);
                                throw new IllegalStateException(
                                        String.format(
                                                "Error updating isGroupDispatch for dispatch ID %s",
                                                mDispatchId));
                            }
                        } catch (GatekeeperException ex) {
                            // HTTP 409 Conflict is treated as the task already being assigned.
                            // wasSuccessful stays false, but onPostExecute shows the
                            // already-assigned dialog rather than the error.
                            if (ex.getStatusCode() == 409) {
                                mIsAlreadyAssigned = true;
                            } else {
                                Utilities.logError(TAG, ex.getMessage());
                            }
                        } catch (Exception ex) {
                            Utilities.logError(TAG, ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("AssignGroupDispatchTask error: %s", ex.getMessage()));
                }
            }
            return wasSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.hideProgress();
                // Dialogs are chosen in this order: offline, then already assigned, then success
                // or error. Only the already-assigned dialog closes the screen, after OK is
                // tapped. Success keeps the screen open and switches to the start form and
                // unassign buttons.
                if (!mIsOnline) {
                    new AlertDialog.Builder(activity.get())
                            .setTitle(R.string.offline_or_no_network)
                            .setCancelable(false)
                            .setIcon(R.drawable.wifi_off_red)
                            .setMessage(R.string.tasks_group_assign_must_be_online)
                            .setPositiveButton(
                                    R.string.ok, (@NonNull DialogInterface dialog, int which) -> {})
                            .show();

                } else if (mIsAlreadyAssigned) {
                    new AlertDialog.Builder(activity.get())
                            .setTitle(R.string.task_already_assigned)
                            .setCancelable(false)
                            .setMessage(R.string.task_recently_assigned_msg)
                            .setPositiveButton(
                                    R.string.ok, (@NonNull DialogInterface dialog, int which) -> {
                                        // The dialog can outlive the activity, so its state is
                                        // checked again before finishing.
                                        if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                                            activity.get().finish();
                                        }
                                    })
                            .show();
                } else {
                    if (wasSuccessful) {
                        activity.get().showStartFormAndUnassignButtons();
                    } else {
                        // Show error.
                        new AlertDialog.Builder(activity.get())
                                .setTitle(R.string.assignment_error)
                                .setCancelable(false)
                                .setMessage(R.string.tasks_group_assign_error_msg)
                                .setPositiveButton(
                                        R.string.ok, (@NonNull DialogInterface dialog, int which) -> {
                                        })
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Retrieves a dispatch form, marks it as started when online and its status is not yet set,
     * then opens it in the form activity.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {

        /**
         * Shared singleton dialog. This task shows it before the work starts, and hides it on
         * cancel and in both result branches.
         */
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        /**
         * Typed as a plain Activity because the task needs only context, dialogs and activity
         * launching, not the overview's fields.
         */
        private final WeakReference<Activity> activity;
        private static final String TAG = "LoadFormDispatchByIdent";

        LoadFormDispatchByIdentifierTask(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.showProgress(activity.get(), activity.get().getString(R.string.loading_form_from_dispatch));
            }
        }

        @Override
        protected void onCancelled() {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form form = null;
            int dispatchId = (int) params[0];

            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                try {
                    LibraryUtils libraryUtils = new LibraryUtils(activity.get());

                    // Get form dispatch.
                    form = libraryUtils.retrieveDispatchForm(dispatchId);

                    // Update dispatch status if online.
                    if (Utilities.isNetworkAvailable() && form != null && Utilities.stringIsBlank(form.getDispatchStatus())) {
                        // Update dispatch status.
                        try {
                            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                                GatekeeperApiClient.getInstance()
                                        .updateFormAnonDispatchStatus(GlobalState.getInstance().getLaunchToken(), "Started");
                            } else {
                                GatekeeperApiClient.getInstance()
                                        .updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(), form.getDispatchId(), "Started");
                            }
                            // The local form changes only after the server call returns; a failed
                            // call is logged and the form still loads with its old status.
                            form.setDispatchStatus("Started");
                            form.setGroupDispatch(false);
                        } catch (Exception ex) {
                            Utilities.logError(TAG, ex.getMessage());
                        }
                    }

                    if (form != null) {
                        // The creation time stamp is set to the current time in ISO-8601 form with
                        // the zone offset, as produced by OffsetDateTime.toString.
                        form.setCreationTimeStamp(OffsetDateTime.now().toString());
                    }
                } catch (Exception ex) {
                    // Any failure discards a partly loaded form, so onPostExecute never opens it.
                    form = null;
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("LoadFormDispatchByIdentifierTask error: %s", ex.getMessage()));
                }
            }
            return form;
        }

        @Override
        protected void onPostExecute(Form form) {
            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                if (form != null) {
                    LibraryUtils libraryUtils = new LibraryUtils(activity.get());
                    // The form is handed to LibraryUtils before FormActivity starts. The intent
                    // itself carries no extras.
                    libraryUtils.startFormDispatchInstance(form);

                    Intent intent = new Intent(activity.get(), FormActivity.class);
                    sharedProgressDialog.hideProgress();

                    // Just start the activity then kill this activity.
                    activity.get().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                } else {
                    sharedProgressDialog.hideProgress();
                }
                // The overview closes in both cases: after the form activity is started, or when
                // no form could be loaded.
                activity.get().finish();
            }
        }
    }
}
