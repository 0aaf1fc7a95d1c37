package com.Elnebex.music;

    /**
     * Passes loaded track data to the player together with the item given at construction.
     */
    final class Audioplayer_1594750161_9381d2f594$16 implements TrackDataLoader.LoadListener {

    	Audioplayer_1594750161_9381d2f594$16(Audioplayer_1594750161_9381d2f594 player, AudioItem item) {
    		this.outer = player;
    		this.item = item;
    	}

        @Override
        public final void onLoaded(TrackData trackData) {
            outer.handleTrackData(item, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message in loadError. Other errors are dropped.
            if(code == -3 || code == -1)
                outer.loadError = message;
        }

    	final Audioplayer_1594750161_9381d2f594 outer;
        final AudioItem item;
    }
