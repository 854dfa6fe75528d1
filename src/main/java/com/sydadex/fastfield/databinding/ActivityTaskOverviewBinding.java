/*
 * Turns the task overview screen's layout into one object whose public final fields point at its
 * views, so callers reach each widget without looking it up by id. Either inflate overload builds
 * the layout and hands the new root to bind. bind finds each of the 25 child views in a fixed
 * order and stops at the first one that is absent, throwing with that view's resource name. A
 * binding therefore exists only when every listed view was found, and only when its root is a
 * CoordinatorLayout. After construction the object holds no other state and does no further
 * lookups.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

/**
 * Only bind can create instances, through the private constructor, so outside code obtains one
 * only from bind or an inflate overload; every field is final, so a binding never changes after it
 * is built.
 */
public final class ActivityTaskOverviewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Like every public field here, this is never null once bind has returned, because bind refuses
   * to build a binding while any lookup came back null.
   */
  @NonNull
  public final BottomAppBar activityTaskOverviewBottomBar;

  @NonNull
  public final BottomNavigationView activityTaskOverviewBottomNavigation;

  /**
   * Declared as a plain Button, while the next four are MaterialButton. bind assigns the found
   * view to a variable of each field's type, so a view of an incompatible class under this id
   * fails with a ClassCastException inside bind.
   */
  @NonNull
  public final Button btnTaskOverviewAction;

  @NonNull
  public final MaterialButton btnTaskOverviewDueDays;

  @NonNull
  public final MaterialButton btnTaskOverviewPriority;

  @NonNull
  public final MaterialButton btnTaskOverviewStatus;

  @NonNull
  public final MaterialButton btnTaskOverviewUpdate;

  @NonNull
  public final Button btnTaskUnassign;

  /**
   * Holds the container view itself; the binding keeps no reference to any fragment placed in it.
   */
  @NonNull
  public final FragmentContainerView containerMapTaskOverviewNav;

  /**
   * The three image slots are separate fields, so their number is fixed at three; a fourth would
   * need its own field, constructor parameter and lookup in bind.
   */
  @NonNull
  public final ImageView imgTaskOverviewAttach1;

  @NonNull
  public final ImageView imgTaskOverviewAttach2;

  @NonNull
  public final ImageView imgTaskOverviewAttach3;

  @NonNull
  public final ImageView imgTaskOverviewStartNavIcon;

  @NonNull
  public final ConstraintLayout layoutTaskOverviewPhotos;

  /**
   * Fields, constructor parameters and the lookups in bind all follow the same alphabetical order.
   * The constructor call in bind passes its arguments by position, so adding or reordering a view
   * means changing all three lists together.
   */
  @NonNull
  public final TextView txtTaskOverviewAddress;

  @NonNull
  public final TextView txtTaskOverviewDescription;

  @NonNull
  public final TextView txtTaskOverviewNavDistance;

  @NonNull
  public final TextView txtTaskOverviewNavDuration;

  @NonNull
  public final TextView txtTaskOverviewProject;

  @NonNull
  public final TextView txtTaskOverviewProjectLabel;

  @NonNull
  public final TextView txtTaskOverviewStartNav;

  @NonNull
  public final TextView txtTaskOverviewTaskPhotosLabel;

  @NonNull
  public final TextView txtTaskOverviewTitle;

  @NonNull
  public final TextView txtTaskOverviewViewAllPhotos;

  @NonNull
  public final NestedScrollView viewTaskOverviewScroller;

  /**
   * Stores each argument without checking it. Non-null values are ensured by bind, which is the
   * only caller.
   */
  private ActivityTaskOverviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activityTaskOverviewBottomBar,
      @NonNull BottomNavigationView activityTaskOverviewBottomNavigation,
      @NonNull Button btnTaskOverviewAction, @NonNull MaterialButton btnTaskOverviewDueDays,
      @NonNull MaterialButton btnTaskOverviewPriority, @NonNull MaterialButton btnTaskOverviewStatus,
      @NonNull MaterialButton btnTaskOverviewUpdate, @NonNull Button btnTaskUnassign,
      @NonNull FragmentContainerView containerMapTaskOverviewNav,
      @NonNull ImageView imgTaskOverviewAttach1, @NonNull ImageView imgTaskOverviewAttach2,
      @NonNull ImageView imgTaskOverviewAttach3, @NonNull ImageView imgTaskOverviewStartNavIcon,
      @NonNull ConstraintLayout layoutTaskOverviewPhotos, @NonNull TextView txtTaskOverviewAddress,
      @NonNull TextView txtTaskOverviewDescription, @NonNull TextView txtTaskOverviewNavDistance,
      @NonNull TextView txtTaskOverviewNavDuration, @NonNull TextView txtTaskOverviewProject,
      @NonNull TextView txtTaskOverviewProjectLabel, @NonNull TextView txtTaskOverviewStartNav,
      @NonNull TextView txtTaskOverviewTaskPhotosLabel, @NonNull TextView txtTaskOverviewTitle,
      @NonNull TextView txtTaskOverviewViewAllPhotos,
      @NonNull NestedScrollView viewTaskOverviewScroller) {
    this.rootView = rootView;
    this.activityTaskOverviewBottomBar = activityTaskOverviewBottomBar;
    this.activityTaskOverviewBottomNavigation = activityTaskOverviewBottomNavigation;
    this.btnTaskOverviewAction = btnTaskOverviewAction;
    this.btnTaskOverviewDueDays = btnTaskOverviewDueDays;
    this.btnTaskOverviewPriority = btnTaskOverviewPriority;
    this.btnTaskOverviewStatus = btnTaskOverviewStatus;
    this.btnTaskOverviewUpdate = btnTaskOverviewUpdate;
    this.btnTaskUnassign = btnTaskUnassign;
    this.containerMapTaskOverviewNav = containerMapTaskOverviewNav;
    this.imgTaskOverviewAttach1 = imgTaskOverviewAttach1;
    this.imgTaskOverviewAttach2 = imgTaskOverviewAttach2;
    this.imgTaskOverviewAttach3 = imgTaskOverviewAttach3;
    this.imgTaskOverviewStartNavIcon = imgTaskOverviewStartNavIcon;
    this.layoutTaskOverviewPhotos = layoutTaskOverviewPhotos;
    this.txtTaskOverviewAddress = txtTaskOverviewAddress;
    this.txtTaskOverviewDescription = txtTaskOverviewDescription;
    this.txtTaskOverviewNavDistance = txtTaskOverviewNavDistance;
    this.txtTaskOverviewNavDuration = txtTaskOverviewNavDuration;
    this.txtTaskOverviewProject = txtTaskOverviewProject;
    this.txtTaskOverviewProjectLabel = txtTaskOverviewProjectLabel;
    this.txtTaskOverviewStartNav = txtTaskOverviewStartNav;
    this.txtTaskOverviewTaskPhotosLabel = txtTaskOverviewTaskPhotosLabel;
    this.txtTaskOverviewTitle = txtTaskOverviewTitle;
    this.txtTaskOverviewViewAllPhotos = txtTaskOverviewViewAllPhotos;
    this.viewTaskOverviewScroller = viewTaskOverviewScroller;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, and with a null parent LayoutInflater builds no layout params for the root.
   * The root's layout_ attributes from the layout file are then not applied.
   */
  @NonNull
  public static ActivityTaskOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is passed to the inflater only so it can build fitting layout params.
   * Attaching is always false in that call and is done by addView instead, because inflating with
   * attach set to true returns the parent rather than the new root, which bind could not use. A
   * true attachToParent needs a non-null parent, or addView throws NullPointerException.
   */
  @NonNull
  public static ActivityTaskOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_task_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws after the root has already joined the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTaskOverviewBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the id of the failing lookup survives the break and
    // can be reported below.
    int id;
    // Each step sets id before searching and breaks out on null. Success leaves through the return
    // inside the block, so the code after the block runs only on failure, with id holding the
    // first absent view.
    missingId: {
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself, and
      // returns null when the root is not a ViewGroup, in which case this first lookup already
      // fails.
      id = R.id.activity_task_overview_bottom_bar;
      BottomAppBar activityTaskOverviewBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activityTaskOverviewBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_task_overview_bottom_navigation;
      BottomNavigationView activityTaskOverviewBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activityTaskOverviewBottomNavigation == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_action;
      Button btnTaskOverviewAction = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewAction == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_due_days;
      MaterialButton btnTaskOverviewDueDays = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewDueDays == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_priority;
      MaterialButton btnTaskOverviewPriority = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewPriority == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_status;
      MaterialButton btnTaskOverviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewStatus == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_update;
      MaterialButton btnTaskOverviewUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewUpdate == null) {
        break missingId;
      }

      id = R.id.btn_task_unassign;
      Button btnTaskUnassign = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskUnassign == null) {
        break missingId;
      }

      id = R.id.container_map_task_overview_nav;
      FragmentContainerView containerMapTaskOverviewNav = ViewBindings.findChildViewById(rootView, id);
      if (containerMapTaskOverviewNav == null) {
        break missingId;
      }

      id = R.id.img_task_overview_attach1;
      ImageView imgTaskOverviewAttach1 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewAttach1 == null) {
        break missingId;
      }

      id = R.id.img_task_overview_attach2;
      ImageView imgTaskOverviewAttach2 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewAttach2 == null) {
        break missingId;
      }

      id = R.id.img_task_overview_attach3;
      ImageView imgTaskOverviewAttach3 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewAttach3 == null) {
        break missingId;
      }

      id = R.id.img_task_overview_start_nav_icon;
      ImageView imgTaskOverviewStartNavIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewStartNavIcon == null) {
        break missingId;
      }

      id = R.id.layout_task_overview_photos;
      ConstraintLayout layoutTaskOverviewPhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutTaskOverviewPhotos == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_address;
      TextView txtTaskOverviewAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewAddress == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_description;
      TextView txtTaskOverviewDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewDescription == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_nav_distance;
      TextView txtTaskOverviewNavDistance = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewNavDistance == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_nav_duration;
      TextView txtTaskOverviewNavDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewNavDuration == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_project;
      TextView txtTaskOverviewProject = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewProject == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_project_label;
      TextView txtTaskOverviewProjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewProjectLabel == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_start_nav;
      TextView txtTaskOverviewStartNav = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewStartNav == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_task_photos_label;
      TextView txtTaskOverviewTaskPhotosLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewTaskPhotosLabel == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_title;
      TextView txtTaskOverviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewTitle == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_view_all_photos;
      TextView txtTaskOverviewViewAllPhotos = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewViewAllPhotos == null) {
        break missingId;
      }

      id = R.id.view_task_overview_scroller;
      NestedScrollView viewTaskOverviewScroller = ViewBindings.findChildViewById(rootView, id);
      if (viewTaskOverviewScroller == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CoordinatorLayout. It runs only
      // after all 25 children are found, so a root of the wrong type that also lacks children
      // reports the missing id instead.
      return new ActivityTaskOverviewBinding((CoordinatorLayout) rootView,
          activityTaskOverviewBottomBar, activityTaskOverviewBottomNavigation,
          btnTaskOverviewAction, btnTaskOverviewDueDays, btnTaskOverviewPriority,
          btnTaskOverviewStatus, btnTaskOverviewUpdate, btnTaskUnassign,
          containerMapTaskOverviewNav, imgTaskOverviewAttach1, imgTaskOverviewAttach2,
          imgTaskOverviewAttach3, imgTaskOverviewStartNavIcon, layoutTaskOverviewPhotos,
          txtTaskOverviewAddress, txtTaskOverviewDescription, txtTaskOverviewNavDistance,
          txtTaskOverviewNavDuration, txtTaskOverviewProject, txtTaskOverviewProjectLabel,
          txtTaskOverviewStartNav, txtTaskOverviewTaskPhotosLabel, txtTaskOverviewTitle,
          txtTaskOverviewViewAllPhotos, viewTaskOverviewScroller);
    }
    // getResourceName gives the package:type/entry form, so a missing unassign button is named
    // com.sydadex.fastfield:id/btn_task_unassign.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never receive a partly filled binding.
    // Only the first absent id is named, even if several are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
