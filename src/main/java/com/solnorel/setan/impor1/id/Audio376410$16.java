package com.solnorel.setan.impor1.id;

final class AudioItemResultCallback
        implements Downloader.DownloadListener2 {
	final Audio376410 outer;
	final AudioItem item;
	
	AudioItemResultCallback(Audio376410 o, AudioItem i) {
		outer = o;
		item = i;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audio376410.access$3300(outer, item, result);
	}
	
	@Override
	public final void onStatus(String file, int error) {
		// Only error codes -1 and -3 record the file as failed; other codes are ignored.
		if (error == -3 || error == -1) {
			outer.failedDownloadFile = file;
		}
	}
}
