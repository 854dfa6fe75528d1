// Stand-in for the PDF viewer library com.joanzapata.pdfview (not served): listener told the shown page and the page count.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
