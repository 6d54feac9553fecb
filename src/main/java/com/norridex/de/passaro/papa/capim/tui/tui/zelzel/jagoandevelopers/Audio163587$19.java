/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163587$19 implements Runnable {
    final Audio163587 owner;

    Audio163587$19(Audio163587 activity) {
    	owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
