package com.sydadex.fastfield.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it, so quick repeated messages do not queue up.
 */
public class Boast {

    private static Boast globalBoast = null;

    private final Toast internalToast;

    private Boast(Toast toast) {
        this.internalToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    /**
     * Cancels the previously shown Boast, if any, and shows this one.
     */
    public void show() {
        if (globalBoast != null) {
            globalBoast.internalToast.cancel();
        }
        globalBoast = this;
        internalToast.show();
    }
}
