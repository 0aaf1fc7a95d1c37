package com.Elnebex.music;

    final class Audioplayer_1594750161_9381d2f594$17 implements TrackInfoListener {

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Resets the details before filling them, so no field from a previous track remains. A
            // null trackInfo leaves artist, album and genre empty.
            outer.removeDialog(3);
            outer.resetTrackDetails();
            outer.title = item.title;
            if(trackInfo != null)
            {
                outer.artist = trackInfo.artist;
                outer.album = trackInfo.album;
                outer.genre = trackInfo.genre;
            } else
            {
                outer.artist = "";
                outer.album = "";
                outer.genre = "";
            }
            outer.extra = "";
            outer.duration = item.duration;
            outer.updateTrackDetails();
            outer.showDetails = true;
            outer.refreshDetailsState();
            // Dialog 2 is shown only after showDetails and the details state are updated.
            outer.showDialog(2);
        }

    	Audioplayer_1594750161_9381d2f594$17(Audioplayer_1594750161_9381d2f594 player, AudioItem item) {
    		this.outer = player;
    		this.item = item;
    	}

    	final Audioplayer_1594750161_9381d2f594 outer ;
        final AudioItem item;
    }
