/*
 * Handles a track-info lookup that ended in failure, using the unable_to_get_track_info string;
 * the activity's track-info fields are left as they were.
 */
package com.bellarix.laguselfi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio611945 activity;

    TrackInfoErrorRunnable(Audio611945 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
