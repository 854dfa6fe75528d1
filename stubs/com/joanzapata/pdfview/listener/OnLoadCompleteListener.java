// Stand-in for the PDF viewer library com.joanzapata.pdfview (not served): listener told the page count once a file is loaded.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
