/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.bellarix.laguselfi;

import android.widget.Toast;

final class Audio611943_TrackInfoErrorRunnable implements Runnable {
    final Audio611943 activity;

    Audio611943_TrackInfoErrorRunnable(Audio611943 audio611943) {
        this.activity = audio611943;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
