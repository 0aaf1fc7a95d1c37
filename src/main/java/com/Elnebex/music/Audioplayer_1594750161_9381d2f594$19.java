package com.Elnebex.music;

import android.widget.Toast;

    final class Audioplayer_1594750161_9381d2f594$19 implements Runnable {

    	Audioplayer_1594750161_9381d2f594$19(Audioplayer_1594750161_9381d2f594 player) {
    		this.outer = player;
    	}

        @Override
        public final void run() {
            // Closes dialog 3 before showing the failure message as a toast.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

    	final Audioplayer_1594750161_9381d2f594 outer;
    }
