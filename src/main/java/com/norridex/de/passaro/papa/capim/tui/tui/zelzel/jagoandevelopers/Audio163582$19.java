/*
 * Dismisses dialog 3 and shows a long toast that track info could not be got, leaving the
 * activity's fields untouched.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163582$19 implements Runnable {
    Audio163582$19(final Audio163582 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio163582 outer;
}
