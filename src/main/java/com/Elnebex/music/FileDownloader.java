/*
 * Handles requests one at a time on the IntentService worker thread, while cancels are recorded on
 * the main thread as they arrive, so a cancel can reach a download already running. A download
 * request has no action. Its URI is fetched over HttpURLConnection into TO_PATH plus .part, which
 * is renamed to TO_PATH only after the whole body is read. Any IOException deletes the partial
 * file and broadcasts ERROR with its message. Every broadcast is local and carries the request's
 * extras, so receivers can match it to the request.
 */
package com.Elnebex.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a partial file, so that an unfinished download leaves
 * nothing at TO_PATH. Each step is broadcast with the extras of the request: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its
 * FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.example.music.FileDownloader.action.CANCEL";
	/**
	 * At most one PROGRESS broadcast per interval during the copy, plus one final broadcast.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;
	// Appended to TO_PATH for the file written until the download is complete.
	static final String PARTIAL_SUFFIX = ".part";

	// Written on the main thread in onStartCommand, read on the worker thread.
	private final Set<String> cancelledUris =
		Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Only CANCEL adds to the set. Every intent, CANCEL included, is still queued, and
		// onHandleIntent ignores those with an action.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Added on the main thread as the cancel arrives, so a download running on the worker
			// thread sees it at its next loop check.
			cancelledUris.add(intent.getStringExtra("com.example.music.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Download requests carry no action, so a CANCEL, already handled in onStartCommand, ends
		// here.
		if (intent.getAction() != null) {
			return;
		}
		final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
		final File toFile = new File(intent.getStringExtra("com.example.music.extra.TO_PATH"));
		// The partial file sits beside the target, so renameTo stays within one directory.
		final File partialFile = new File(toFile.getPath() + PARTIAL_SUFFIX);
		try {
			// An existing target counts as done unless OVERWRITE is true, and no connection is
			// made.
			if (toFile.exists() && !intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false)) {
				broadcast(intent, "DOWNLOADED");
				return;
			}
			final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra("com.example.music.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				final int code = connection.getResponseCode();
				// Status 400 and above fails with the code and message, and the request is not
				// retried.
				if (code >= 400) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
				}
				final String contentType = connection.getContentType();
				final List<String> unacceptable =
					intent.getStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES");
				if ((contentType != null) && (unacceptable != null) &&
					unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
				}
				// Sent only after the status and content type have passed.
				broadcast(intent, "DOWNLOADING");
				// getContentLength gives -1 when the length is unknown, and that value goes out as
				// TOTAL_BYTES.
				final long totalBytes = connection.getContentLength();
				long bytesRead = 0;
				// Starting at zero means the first chunk always sends a progress broadcast.
				long progressTime = 0;
				try (InputStream in = connection.getInputStream();
					 OutputStream out = new FileOutputStream(partialFile)) {
					final byte[] buffer = new byte[8192];
					int count;
					// The cancel set is checked before every read, so a cancel takes effect within
					// one 8192-byte buffer unless a read blocks. read returns -1 at end of stream,
					// which ends the loop.
					while (!cancelledUris.contains(fromUri) && ((count = in.read(buffer)) > 0)) {
						out.write(buffer, 0, count);
						bytesRead += count;
						if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
							progressTime = System.currentTimeMillis();
							broadcastProgress(intent, bytesRead, totalBytes);
						}
					}
				}
				// remove both tests and clears the flag, so it does not cancel a later request for
				// the same URI.
				if (cancelledUris.remove(fromUri)) {
					// The streams are closed by now, so the partial file can be deleted.
					partialFile.delete();
					broadcast(intent, "CANCELLED");
					return;
				}
				// A completed copy always ends with one progress report, whatever the interval.
				broadcastProgress(intent, bytesRead, totalBytes);
			} finally {
				// Runs on success, cancel and error alike.
				connection.disconnect();
			}
			// A failed rename becomes an IOException, so the catch below deletes the partial file.
			if (!partialFile.renameTo(toFile)) {
				throw new IOException("Unable to move " + partialFile + " to " + toFile);
			}
			broadcast(intent, "DOWNLOADED");
		} catch (final IOException e) {
			partialFile.delete();
			// Built by hand to add ERROR_MESSAGE, and send still adds the default category.
			final Intent error = new Intent("com.example.music.FileDownloader.broadcast.ERROR");
			error.putExtras(intent);
			error.putExtra("com.example.music.extra.ERROR_MESSAGE", e.getMessage());
			send(error);
		}
	}

	private void broadcast(final Intent request, final String name) {
		send(new Intent("com.example.music.FileDownloader.broadcast." + name).putExtras(request));
	}

	private void broadcastProgress(final Intent request, final long bytesRead, final long totalBytes) {
		send(new Intent("com.example.music.FileDownloader.broadcast.PROGRESS").putExtras(request)
			.putExtra("com.example.music.extra.PROGRESS_BYTES", bytesRead)
			.putExtra("com.example.music.extra.TOTAL_BYTES", totalBytes));
	}

	private void send(final Intent intent) {
		// An intent matches a filter only if every category of the intent is listed in the filter,
		// so receivers must include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
