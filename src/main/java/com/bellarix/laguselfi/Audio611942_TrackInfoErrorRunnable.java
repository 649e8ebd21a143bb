/*
 * Closes the owner's progress dialog and shows a long toast saying track info could not be
 * fetched, using the owner as context.
 */
package com.bellarix.laguselfi;

import android.widget.Toast;

final class Audio611942_TrackInfoErrorRunnable
        implements Runnable {

    @Override
    public final void run(){
        owner.removeDialog(Audio611942.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio611942_TrackInfoErrorRunnable(Audio611942 audio611942){
        super();
        owner = audio611942;
    }

    final Audio611942 owner;
}
