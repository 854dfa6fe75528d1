/*
 * Binds the default report layout, whose FrameLayout root holds a PDFView from the pdfview
 * library. The root is reachable only through getRoot; no public field repeats it. bind requires
 * the PDFView and throws with its ID when it is absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.joanzapata.pdfview.PDFView;
import com.sydadex.fastfield.R;

public final class ActivityReportDefaultBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PDFView pdfViewDefaultReport;

  private ActivityReportDefaultBinding(@NonNull FrameLayout rootView,
      @NonNull PDFView pdfViewDefaultReport) {
    this.rootView = rootView;
    this.pdfViewDefaultReport = pdfViewDefaultReport;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReportDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReportDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent only in the step below, so attachToParent as true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_report_default, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReportDefaultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The resource ID is underscored while the field is camelCase, so pdfView_default_report is
      // the name to search for in the layout, not pdfViewDefaultReport.
      id = R.id.pdfView_default_report;
      PDFView pdfViewDefaultReport = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewDefaultReport == null) {
        break missingId;
      }

      // The FrameLayout cast follows the lookup, so a root of another type fails with
      // ClassCastException only after the PDFView has been found.
      return new ActivityReportDefaultBinding((FrameLayout) rootView, pdfViewDefaultReport);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
