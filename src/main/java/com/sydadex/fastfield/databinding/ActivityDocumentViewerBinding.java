/*
 * Gives typed access to the document viewer layout, whose root is a FrameLayout holding one
 * PDFView. Both inflate overloads build the tree and pass its root to bind, which looks the
 * PDFView up and either returns the wrapper or throws naming the ID it could not find.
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

public final class ActivityDocumentViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PDFView pdfViewDocumentViewer;

  private ActivityDocumentViewerBinding(@NonNull FrameLayout rootView,
      @NonNull PDFView pdfViewDocumentViewer) {
    this.rootView = rootView;
    this.pdfViewDocumentViewer = pdfViewDocumentViewer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDocumentViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDocumentViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the layout's own root rather than
    // the parent, which bind needs; attaching is then done by hand, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_document_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDocumentViewerBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labeled block skips the return and lands on the throw, with id still
    // holding the ID whose lookup failed.
    missingId: {
      id = R.id.pdfView_document_viewer;
      PDFView pdfViewDocumentViewer = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewDocumentViewer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so binding a view of another type fails with
      // ClassCastException.
      return new ActivityDocumentViewerBinding((FrameLayout) rootView, pdfViewDocumentViewer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
