/*
 * Inflates or wraps the row_library_form_lifecycle layout and keeps a final, typed reference to
 * each of its 34 named child views, so callers can fill and show the row without repeated lookups.
 * Callers get an instance in one of two ways: inflate builds the view tree and then hands the root
 * to bind, while bind can also be called directly on a row that was already inflated. bind
 * resolves every child by id in a fixed order. It either returns a binding whose fields are all
 * non-null or throws, naming the first id it could not find. The private constructor sets each
 * reference once, and nothing reassigns it afterwards.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryFormLifecycleBinding implements ViewBinding {
  /**
   * The row itself, as handed to bind. bind casts it to LinearLayout, so the layout's top element
   * must be a LinearLayout, or bind ends in a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is named after the layout id bind used to find it. bind only builds the
   * object after every lookup succeeds, so these fields are non-null for the binding's whole life.
   */
  @NonNull
  public final ImageView imgBtnDispatchTaskInfo;

  @NonNull
  public final ImageView imgLifecycleFormAddress;

  @NonNull
  public final ImageView imgLifecycleFormDescription;

  @NonNull
  public final ImageView imgLifecycleFormDueDate;

  @NonNull
  public final ImageView imgLifecycleFormIcon;

  @NonNull
  public final ImageView imgLifecycleFormPriority;

  @NonNull
  public final ImageView imgLifecycleFormProject;

  @NonNull
  public final ImageView imgLifecycleFormStatus;

  @NonNull
  public final ImageView imgLifecycleFormUpdated;

  /**
   * Address, description, due date, priority, project, status and updated each have one container
   * here, plus one img, one txt value and one txt Label field with the same suffix.
   */
  @NonNull
  public final LinearLayout layoutLifecycleAddress;

  @NonNull
  public final LinearLayout layoutLifecycleDescription;

  @NonNull
  public final LinearLayout layoutLifecycleDueDate;

  /**
   * This is the one container typed as ConstraintLayout rather than LinearLayout. The element with
   * this id must be that class or a subclass, or the assignment in bind fails.
   */
  @NonNull
  public final ConstraintLayout layoutLifecycleFormHeader;

  @NonNull
  public final LinearLayout layoutLifecyclePriority;

  @NonNull
  public final LinearLayout layoutLifecycleProject;

  @NonNull
  public final LinearLayout layoutLifecycleStatus;

  @NonNull
  public final LinearLayout layoutLifecycleUpdated;

  /**
   * Besides the seven suffix groups, the heading, icon, info button, display mask and attachment
   * count each have a single reference.
   */
  @NonNull
  public final TextView txtDispatchAttachmentCount;

  @NonNull
  public final TextView txtLifecycleFormAddress;

  @NonNull
  public final TextView txtLifecycleFormAddressLabel;

  @NonNull
  public final TextView txtLifecycleFormDescription;

  @NonNull
  public final TextView txtLifecycleFormDescriptionLabel;

  @NonNull
  public final TextView txtLifecycleFormDisplayMask;

  @NonNull
  public final TextView txtLifecycleFormDueDate;

  @NonNull
  public final TextView txtLifecycleFormDueDateLabel;

  @NonNull
  public final TextView txtLifecycleFormPriority;

  @NonNull
  public final TextView txtLifecycleFormPriorityLabel;

  @NonNull
  public final TextView txtLifecycleFormProject;

  @NonNull
  public final TextView txtLifecycleFormProjectLabel;

  @NonNull
  public final TextView txtLifecycleFormRowHeading;

  @NonNull
  public final TextView txtLifecycleFormStatus;

  @NonNull
  public final TextView txtLifecycleFormStatusLabel;

  @NonNull
  public final TextView txtLifecycleFormUpdated;

  @NonNull
  public final TextView txtLifecycleFormUpdatedLabel;

  /**
   * Private, so the only way to get an instance is bind, which passes views it has already checked
   * for null. Many parameters share a type, so a swapped argument in bind's call would still
   * compile; only this order keeps each field on its own view.
   */
  private RowLibraryFormLifecycleBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgBtnDispatchTaskInfo, @NonNull ImageView imgLifecycleFormAddress,
      @NonNull ImageView imgLifecycleFormDescription, @NonNull ImageView imgLifecycleFormDueDate,
      @NonNull ImageView imgLifecycleFormIcon, @NonNull ImageView imgLifecycleFormPriority,
      @NonNull ImageView imgLifecycleFormProject, @NonNull ImageView imgLifecycleFormStatus,
      @NonNull ImageView imgLifecycleFormUpdated, @NonNull LinearLayout layoutLifecycleAddress,
      @NonNull LinearLayout layoutLifecycleDescription,
      @NonNull LinearLayout layoutLifecycleDueDate,
      @NonNull ConstraintLayout layoutLifecycleFormHeader,
      @NonNull LinearLayout layoutLifecyclePriority, @NonNull LinearLayout layoutLifecycleProject,
      @NonNull LinearLayout layoutLifecycleStatus, @NonNull LinearLayout layoutLifecycleUpdated,
      @NonNull TextView txtDispatchAttachmentCount, @NonNull TextView txtLifecycleFormAddress,
      @NonNull TextView txtLifecycleFormAddressLabel,
      @NonNull TextView txtLifecycleFormDescription,
      @NonNull TextView txtLifecycleFormDescriptionLabel,
      @NonNull TextView txtLifecycleFormDisplayMask, @NonNull TextView txtLifecycleFormDueDate,
      @NonNull TextView txtLifecycleFormDueDateLabel, @NonNull TextView txtLifecycleFormPriority,
      @NonNull TextView txtLifecycleFormPriorityLabel, @NonNull TextView txtLifecycleFormProject,
      @NonNull TextView txtLifecycleFormProjectLabel, @NonNull TextView txtLifecycleFormRowHeading,
      @NonNull TextView txtLifecycleFormStatus, @NonNull TextView txtLifecycleFormStatusLabel,
      @NonNull TextView txtLifecycleFormUpdated, @NonNull TextView txtLifecycleFormUpdatedLabel) {
    this.rootView = rootView;
    this.imgBtnDispatchTaskInfo = imgBtnDispatchTaskInfo;
    this.imgLifecycleFormAddress = imgLifecycleFormAddress;
    this.imgLifecycleFormDescription = imgLifecycleFormDescription;
    this.imgLifecycleFormDueDate = imgLifecycleFormDueDate;
    this.imgLifecycleFormIcon = imgLifecycleFormIcon;
    this.imgLifecycleFormPriority = imgLifecycleFormPriority;
    this.imgLifecycleFormProject = imgLifecycleFormProject;
    this.imgLifecycleFormStatus = imgLifecycleFormStatus;
    this.imgLifecycleFormUpdated = imgLifecycleFormUpdated;
    this.layoutLifecycleAddress = layoutLifecycleAddress;
    this.layoutLifecycleDescription = layoutLifecycleDescription;
    this.layoutLifecycleDueDate = layoutLifecycleDueDate;
    this.layoutLifecycleFormHeader = layoutLifecycleFormHeader;
    this.layoutLifecyclePriority = layoutLifecyclePriority;
    this.layoutLifecycleProject = layoutLifecycleProject;
    this.layoutLifecycleStatus = layoutLifecycleStatus;
    this.layoutLifecycleUpdated = layoutLifecycleUpdated;
    this.txtDispatchAttachmentCount = txtDispatchAttachmentCount;
    this.txtLifecycleFormAddress = txtLifecycleFormAddress;
    this.txtLifecycleFormAddressLabel = txtLifecycleFormAddressLabel;
    this.txtLifecycleFormDescription = txtLifecycleFormDescription;
    this.txtLifecycleFormDescriptionLabel = txtLifecycleFormDescriptionLabel;
    this.txtLifecycleFormDisplayMask = txtLifecycleFormDisplayMask;
    this.txtLifecycleFormDueDate = txtLifecycleFormDueDate;
    this.txtLifecycleFormDueDateLabel = txtLifecycleFormDueDateLabel;
    this.txtLifecycleFormPriority = txtLifecycleFormPriority;
    this.txtLifecycleFormPriorityLabel = txtLifecycleFormPriorityLabel;
    this.txtLifecycleFormProject = txtLifecycleFormProject;
    this.txtLifecycleFormProjectLabel = txtLifecycleFormProjectLabel;
    this.txtLifecycleFormRowHeading = txtLifecycleFormRowHeading;
    this.txtLifecycleFormStatus = txtLifecycleFormStatus;
    this.txtLifecycleFormStatusLabel = txtLifecycleFormStatusLabel;
    this.txtLifecycleFormUpdated = txtLifecycleFormUpdated;
    this.txtLifecycleFormUpdatedLabel = txtLifecycleFormUpdatedLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that was passed to bind. Callers attach this view themselves
    // when inflate was told not to attach.
    return rootView;
  }

  @NonNull
  public static RowLibraryFormLifecycleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater gives the root no layout params from a parent, so the XML width
    // and height on the root are not applied. The row also stays detached until a caller adds
    // getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryFormLifecycleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the inflater never attaches. A non-null parent still
    // supplies the layout params for the root. Attaching by hand below keeps root pointing at the
    // row; inflating with true would return parent instead.
    View root = inflater.inflate(R.layout.row_library_form_lifecycle, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because this call dereferences it
      // and would throw NullPointerException.
      parent.addView(root);
    }
    // bind runs after any attach. If a child is missing, the exception comes after the row has
    // already been added to parent.
    return bind(root);
  }

  @NonNull
  public static RowLibraryFormLifecycleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Java keeps labels and variable names in separate namespaces, so this label and the String
    // declared after the block can share a name. The return inside the block is reached only when
    // all 34 lookups succeed.
    missingId: {
      // The lookups run in this fixed order and stop at the first miss, so at most one missing id
      // is ever reported. For example, if txtLifecycleFormStatus and txtLifecycleFormUpdatedLabel
      // are both absent, the block exits at the status step with id = R.id.txtLifecycleFormStatus,
      // and only that name reaches the message.
      id = R.id.imgBtnDispatchTaskInfo;
      // findChildViewById is generic, so the cast to ImageView happens on this assignment. A view
      // with this id but of another class throws ClassCastException here instead of returning
      // null.
      ImageView imgBtnDispatchTaskInfo = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnDispatchTaskInfo == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormAddress;
      ImageView imgLifecycleFormAddress = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormAddress == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormDescription;
      ImageView imgLifecycleFormDescription = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormDescription == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormDueDate;
      ImageView imgLifecycleFormDueDate = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormDueDate == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormIcon;
      ImageView imgLifecycleFormIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormIcon == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormPriority;
      ImageView imgLifecycleFormPriority = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormPriority == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormProject;
      ImageView imgLifecycleFormProject = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormProject == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormStatus;
      ImageView imgLifecycleFormStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormStatus == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormUpdated;
      ImageView imgLifecycleFormUpdated = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormUpdated == null) {
        break missingId;
      }

      // The seven LinearLayout containers are fetched one after another, each cast to LinearLayout
      // on assignment, the same way as the image lookups above.
      id = R.id.layoutLifecycleAddress;
      LinearLayout layoutLifecycleAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleAddress == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleDescription;
      LinearLayout layoutLifecycleDescription = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleDescription == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleDueDate;
      LinearLayout layoutLifecycleDueDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleDueDate == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleFormHeader;
      // This cast is to ConstraintLayout, unlike the other layout lookups, and must match the
      // element's class in the XML.
      ConstraintLayout layoutLifecycleFormHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleFormHeader == null) {
        break missingId;
      }

      id = R.id.layoutLifecyclePriority;
      LinearLayout layoutLifecyclePriority = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecyclePriority == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleProject;
      LinearLayout layoutLifecycleProject = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleProject == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleStatus;
      LinearLayout layoutLifecycleStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleStatus == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleUpdated;
      LinearLayout layoutLifecycleUpdated = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleUpdated == null) {
        break missingId;
      }

      // The 17 TextView lookups start here. They follow the same order as the constructor
      // parameters, which keeps the final call easy to check against it.
      id = R.id.txtDispatchAttachmentCount;
      TextView txtDispatchAttachmentCount = ViewBindings.findChildViewById(rootView, id);
      if (txtDispatchAttachmentCount == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormAddress;
      TextView txtLifecycleFormAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormAddress == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormAddressLabel;
      TextView txtLifecycleFormAddressLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormAddressLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDescription;
      TextView txtLifecycleFormDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDescription == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDescriptionLabel;
      TextView txtLifecycleFormDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDescriptionLabel == null) {
        break missingId;
      }

      // Like every lookup, this one is required. A layout variant that omits the display mask
      // cannot be bound by this method.
      id = R.id.txtLifecycleFormDisplayMask;
      TextView txtLifecycleFormDisplayMask = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDisplayMask == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDueDate;
      TextView txtLifecycleFormDueDate = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDueDate == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDueDateLabel;
      TextView txtLifecycleFormDueDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDueDateLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormPriority;
      TextView txtLifecycleFormPriority = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormPriority == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormPriorityLabel;
      TextView txtLifecycleFormPriorityLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormPriorityLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormProject;
      TextView txtLifecycleFormProject = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormProject == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormProjectLabel;
      TextView txtLifecycleFormProjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormProjectLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormRowHeading;
      TextView txtLifecycleFormRowHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormRowHeading == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormStatus;
      TextView txtLifecycleFormStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormStatus == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormStatusLabel;
      TextView txtLifecycleFormStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormStatusLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormUpdated;
      TextView txtLifecycleFormUpdated = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormUpdated == null) {
        break missingId;
      }

      // This is the last lookup. Once it passes, every local below is known to be non-null.
      id = R.id.txtLifecycleFormUpdatedLabel;
      TextView txtLifecycleFormUpdatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormUpdatedLabel == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only here, after all children were found. A row with the
      // wrong top element therefore fails only when every child is present. The arguments follow
      // the constructor's order one for one.
      return new RowLibraryFormLifecycleBinding((LinearLayout) rootView, imgBtnDispatchTaskInfo,
          imgLifecycleFormAddress, imgLifecycleFormDescription, imgLifecycleFormDueDate,
          imgLifecycleFormIcon, imgLifecycleFormPriority, imgLifecycleFormProject,
          imgLifecycleFormStatus, imgLifecycleFormUpdated, layoutLifecycleAddress,
          layoutLifecycleDescription, layoutLifecycleDueDate, layoutLifecycleFormHeader,
          layoutLifecyclePriority, layoutLifecycleProject, layoutLifecycleStatus,
          layoutLifecycleUpdated, txtDispatchAttachmentCount, txtLifecycleFormAddress,
          txtLifecycleFormAddressLabel, txtLifecycleFormDescription,
          txtLifecycleFormDescriptionLabel, txtLifecycleFormDisplayMask, txtLifecycleFormDueDate,
          txtLifecycleFormDueDateLabel, txtLifecycleFormPriority, txtLifecycleFormPriorityLabel,
          txtLifecycleFormProject, txtLifecycleFormProjectLabel, txtLifecycleFormRowHeading,
          txtLifecycleFormStatus, txtLifecycleFormStatusLabel, txtLifecycleFormUpdated,
          txtLifecycleFormUpdatedLabel);
    }
    // Only a break reaches this line. id still holds the value stored by the failing step, and
    // getResourceName turns it into a full package:type/entry name, for example
    // com.sydadex.fastfield:id/txtLifecycleFormStatus.
    String missingId = rootView.getResources().getResourceName(id);
    // Because this is an unchecked NullPointerException, inflate and other callers need no catch.
    // The message names exactly one id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
