package com.bellarix.laguselfi;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells whether all of them went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleter(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= goes on after a failed delete, so every path is still tried. With no paths the
			// result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
