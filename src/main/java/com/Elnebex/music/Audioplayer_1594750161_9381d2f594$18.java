package com.Elnebex.music;

    final class Audioplayer_1594750161_9381d2f594$18 implements Runnable {

    	Audioplayer_1594750161_9381d2f594$18(Audioplayer_1594750161_9381d2f594 player, AudioItem item) {
    		this.outer = player;
    		this.item = item;
    	}

        @Override
        public final void run() {
            // Like the track-info path, but artist, album and genre are always left empty. Here
            // refreshDetailsState runs before the fields and showDetails are set.
            outer.removeDialog(3);
            outer.resetTrackDetails();
            outer.refreshDetailsState();
            outer.title = item.title;
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
            outer.extra = "";
            outer.duration = item.duration;
            outer.updateTrackDetails();
            outer.showDetails = true;
            outer.showDialog(2);
        }

        final Audioplayer_1594750161_9381d2f594 outer ;
        final AudioItem item;
    }
