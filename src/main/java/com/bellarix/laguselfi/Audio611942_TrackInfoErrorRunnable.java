package com.bellarix.laguselfi;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio611942_TrackInfoErrorRunnable
        implements Runnable {

    @Override
    public final void run(){
        owner.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio611942_TrackInfoErrorRunnable(Audio611942 audio611942){
        super();
        owner = audio611942;
    }

    final Audio611942 owner;
}
