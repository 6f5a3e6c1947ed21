package com.solnorel.setan.impor1.id;

final class Audio376409$17 implements TrackInfoCallback {
	Audio376409$17(Audio376409 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio376409 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio376409.resetTrackInfo(this.outer);

		// Fill in the track info fields.
		this.outer.infoTitle = this.item.title;
		// A null info still shows the dialog, with empty artist, album and year.
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		Audio376409.refreshTrackDisplay(this.outer);
		// Set only after every field is filled and the display refreshed.
		this.outer.trackInfoReady = true;
		Audio376409.clearPendingState(this.outer);

		// Show the track info dialog.
		this.outer.showDialog(2);
	}
}
