/*
 * While resumed, this base fragment catches StrangeService's notification broadcast and sets its
 * result code to RESULT_CANCELED. The receiver is registered in onResume, requiring PERM_PRIVATE
 * of senders, and unregistered in onPause, so only a fragment currently on screen does this.
 */
package com.example.mirro.strangebets;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class VisibleFragment extends Fragment {

    // Cancels the background notification while a fragment is visible
    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(StrangeService.ACTION_SHOW_NOTIFICATION);
        getActivity().registerReceiver(mOnShowNotification, filter,
                StrangeService.PERM_PRIVATE, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mOnShowNotification);
    }
}
