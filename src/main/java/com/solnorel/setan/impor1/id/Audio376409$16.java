package com.solnorel.setan.impor1.id;

final class Audio376409$16 implements Downloader.DownloadListener2 {
	Audio376409$16(Audio376409 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio376409 outer;
	final AudioItem item;

	@Override
	public final void onResult(DownloadResult result) {
		Audio376409.applyDownloadResult(this.outer, item, result);
	}

	@Override
	public final void onStatus(String message, int reason) {
		// Only these two reasons keep the message.
		switch (reason) {
			// Any other reason is dropped and leaves an earlier downloadError unchanged.
			case -3:
			case -1:
				this.outer.downloadError = message;
				break;
		}
	}
}
