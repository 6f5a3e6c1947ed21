package com.solnorel.setan.impor1.id;

final class Audio376409$18 implements Runnable {
	Audio376409$18(Audio376409 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio376409 outer;
	final AudioItem item;

	@Override
	public final void run() {
		// Same result as a null info in the track-info callback, except that pending state is
		// cleared before the fields are filled.
		this.outer.removeDialog(3);
		Audio376409.resetTrackInfo(this.outer);
		Audio376409.clearPendingState(this.outer);

		// Show the track info dialog with only the item's own details.
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		Audio376409.refreshTrackDisplay(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
