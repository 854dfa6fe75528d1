/*
 * Binds the field_singleline_entry_numeric layout: a ConstraintLayout root holding an EditText,
 * minus and plus image buttons, and prefix and suffix text views. inflate creates the root from
 * the layout, optionally adds it to a parent, then hands it to bind. bind resolves the five
 * children one at a time and constructs the binding only once all five are found. Nothing here
 * wires the buttons to the EditText; the fields only expose the views to callers.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSinglelineEntryNumericBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editSingleLineEntryNumeric;

  @NonNull
  public final ImageButton imgBtnNumericCounterMinus;

  @NonNull
  public final ImageButton imgBtnNumericCounterPlus;

  @NonNull
  public final TextView txtSingleLineEntryNumericPrefix;

  @NonNull
  public final TextView txtSingleLineEntryNumericSuffix;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private FieldSinglelineEntryNumericBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editSingleLineEntryNumeric,
      @NonNull ImageButton imgBtnNumericCounterMinus,
      @NonNull ImageButton imgBtnNumericCounterPlus,
      @NonNull TextView txtSingleLineEntryNumericPrefix,
      @NonNull TextView txtSingleLineEntryNumericSuffix) {
    this.rootView = rootView;
    this.editSingleLineEntryNumeric = editSingleLineEntryNumeric;
    this.imgBtnNumericCounterMinus = imgBtnNumericCounterMinus;
    this.imgBtnNumericCounterPlus = imgBtnNumericCounterPlus;
    this.txtSingleLineEntryNumericPrefix = txtSingleLineEntryNumericPrefix;
    this.txtSingleLineEntryNumericSuffix = txtSingleLineEntryNumericSuffix;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSinglelineEntryNumericBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a root that will be placed later; with parent null, the attach flag must stay
    // false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSinglelineEntryNumericBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it. The false flag
    // defers attachment to the addView call, which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.field_singleline_entry_numeric, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSinglelineEntryNumericBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Order matters only for reporting. If, say, the plus button and the suffix text are both
    // missing, id is left at img_btn_numeric_counter_plus and that is the one named.
    missingId: {
      id = R.id.edit_single_line_entry_numeric;
      EditText editSingleLineEntryNumeric = ViewBindings.findChildViewById(rootView, id);
      if (editSingleLineEntryNumeric == null) {
        break missingId;
      }

      id = R.id.img_btn_numeric_counter_minus;
      ImageButton imgBtnNumericCounterMinus = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnNumericCounterMinus == null) {
        break missingId;
      }

      id = R.id.img_btn_numeric_counter_plus;
      ImageButton imgBtnNumericCounterPlus = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnNumericCounterPlus == null) {
        break missingId;
      }

      id = R.id.txt_single_line_entry_numeric_prefix;
      TextView txtSingleLineEntryNumericPrefix = ViewBindings.findChildViewById(rootView, id);
      if (txtSingleLineEntryNumericPrefix == null) {
        break missingId;
      }

      id = R.id.txt_single_line_entry_numeric_suffix;
      TextView txtSingleLineEntryNumericSuffix = ViewBindings.findChildViewById(rootView, id);
      if (txtSingleLineEntryNumericSuffix == null) {
        break missingId;
      }

      // All five lookups succeeded; the cast requires the root to be a ConstraintLayout.
      return new FieldSinglelineEntryNumericBinding((ConstraintLayout) rootView,
          editSingleLineEntryNumeric, imgBtnNumericCounterMinus, imgBtnNumericCounterPlus,
          txtSingleLineEntryNumericPrefix, txtSingleLineEntryNumericSuffix);
    }
    // id is the last value assigned before the break, that is, the first missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
