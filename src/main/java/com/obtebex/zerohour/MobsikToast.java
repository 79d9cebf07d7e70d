/*
 * Works like a toast: it keeps the text and duration, and when shown it follows the ContextWrapper
 * chain down to an Activity. If it finds one, the text appears through MobsikDialog.notice on the
 * UI thread. Otherwise it falls back to a system Toast, the only place the duration is used.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

final class MobsikToast {
    private final Context context;
    private final CharSequence text;
    private final int duration;

    private MobsikToast(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    static MobsikToast makeText(Context context, CharSequence text, int duration) {
        return new MobsikToast(context, text, duration);
    }

    static MobsikToast makeText(Context context, int resId, int duration) {
        // The resource text is looked up now, when the toast is made, not at show().
        return makeText(context, context.getText(resId), duration);
    }

    void show() {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            Context base = ((ContextWrapper) c).getBaseContext();
            // Stops when a wrapper returns itself as its base, which would otherwise loop forever.
            if (base == c) break;
            c = base;
        }
        if (c instanceof Activity) {
            Activity activity = (Activity) c;
            activity.runOnUiThread(() -> MobsikDialog.notice(activity, text));
        } else {
            Toast.makeText(context, text, duration).show();
        }
    }
}
