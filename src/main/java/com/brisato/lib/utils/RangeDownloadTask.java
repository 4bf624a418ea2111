/*
 * Downloads one byte range of a URL into a shared file at its start offset, using an HTTP Range
 * request, so several tasks can fill one file. run streams the bytes into a RandomAccessFile and
 * marks the task completed only when the byte count matches the expected range length. cancel
 * closes the connection and files so a blocked read stops.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class RangeDownloadTask extends DownloadTask {
	protected boolean completed = false;
	protected long downloadedSize = 0;
	protected int id;

	private URL url;
	private File file;
	private long startPosition;
	private long endPosition;
	private InputStream inputStream = null;
	private RandomAccessFile randomAccessFile = null;
	private HttpURLConnection connection = null;
	private long expectedSize = 0;
	boolean failed = false;
	int maxRetries = 3;

	public RangeDownloadTask(int id, long size, String url, File file, long start, long end) {
		super(id, url, file.getParent(), file.getName(), size);
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.file = file;
		startPosition = start;
		endPosition = end;
		this.id = id;
		completed = false;
		// An empty range counts as done, and run then issues no request.
		if (start == end) {
			completed = true;
		}
		// When end equals the file size it is taken as exclusive: with size 1000, start 600 and
		// end 1000, 400 bytes are expected. Otherwise end is inclusive: start 0 and end 499 expect
		// 500 bytes.
		if (end == fileSize) {
			expectedSize = fileSize - start;
		} else {
			expectedSize = end - start + 1;
		}
	}

	/**
	 * Only clears the flag; the open connection stays until the read loop next checks running.
	 */
	public final void stopRequest() {
		running = false;
		super.cancel();
	}

	@Override
	public final void cancel() {
		GlobalLog.e("Single Download TASK REQ STOP: " + id);
		// Closing the connection and stream makes a blocked read throw. run then ends through its
		// catch and marks the task failed.
		running = false;
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				inputStream = null;
			}
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				randomAccessFile = null;
			}
		} catch (Exception e) {
		}
		super.cancel();
	}

	@Override
	public final Bundle getBundle() {
		Bundle bundle = super.getBundle();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt("id", id);
		bundle.putString("down_url", url.toString());
		bundle.putString("file_path", file.getAbsolutePath());
		bundle.putLong("start_position", startPosition);
		bundle.putLong("end_position", endPosition);
		bundle.putLong("download_size", downloadedSize);
		bundle.putBoolean("compelte", completed);
		bundle.putBoolean("is_run", running);
		return bundle;
	}

	@Override
	public final void run() {
		try {
			if (stopRequested) {
				GlobalLog.w("HAS REQ STOP");
				return;
			}
			running = true;
			failed = false;
			// The count restarts from zero on each run, because the whole range is written again
			// from startPosition.
			downloadedSize = 0;
			if (completed) {
				return;
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);
			inputStream = connection.getInputStream();
			// Any status other than 206 counts as failure, for example a 200 reply carrying the
			// whole file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for a range of " + url);
			}
			// "rwd" writes file content synchronously to storage, and the seek places this range
			// within the shared file.
			randomAccessFile = new RandomAccessFile(file, "rwd");
			randomAccessFile.seek(startPosition);

			byte[] buffer = new byte[10240];
			int bufferLen = 0;

			// The loop ends at end of stream, or when running is cleared; a stopped task keeps
			// completed false.
			while ((bufferLen = inputStream.read(buffer)) >= 0 && running) {
				randomAccessFile.write(buffer, 0, bufferLen);
				downloadedSize += bufferLen;
			}
			GlobalLog.i("S" + id + " DOWNLOAD SIZE: " + downloadedSize + " target: " + expectedSize);
			if (downloadedSize == expectedSize) {
				completed = true;
			}
		} catch (Exception err) {
			err.printStackTrace();
			failed = true;
		}

		// Resources are released after both success and failure, and errors while closing are
		// ignored.
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
		} catch (Exception err) {
		}
	}
}
