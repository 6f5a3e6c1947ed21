package com.solnorel.setan.impor1.id;

final class AudioItemUpdateTask implements Runnable {
	final Audio376410 outer;
	final AudioItem item;
	
	AudioItemUpdateTask(Audio376410 o, AudioItem i) { outer = o; item = i; }
	
	@Override
	public final void run() {
		// Same result as a null-info track callback: only title and description are filled, and
		// the rest are empty.
		outer.removeDialog(3);
		Audio376410.access$5300(outer);
		Audio376410.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audio376410.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
