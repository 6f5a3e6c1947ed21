package com.solnorel.setan.impor1.id;

final class AudioItemInfoCallback
        implements TrackInfoCallback {
	final Audio376410 outer;
	final AudioItem item;
	
	AudioItemInfoCallback(Audio376410 o, AudioItem i) {
		outer = o;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 before showing dialog 2; with null info, artist, album and year become
		// empty strings rather than null.
		outer.removeDialog(3);
		Audio376410.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audio376410.access$5100(outer);
		// The ready flag is set before showDialog(2) so the dialog finds the data filled in.
		outer.trackInfoReady = true;
		Audio376410.access$5500(outer);
		outer.showDialog(2);
	}
}
