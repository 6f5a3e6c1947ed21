package com.solnorel.setan.impor1.id;

import android.widget.Toast;

final class Audio376409$19 implements Runnable {
	final Audio376409 outer;

	Audio376409$19(Audio376409 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast instead of dialog 2.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
