/*
 * A request body that streams a file in 2048-byte chunks and reports the percentage sent to a
 * listener after each chunk. The length comes from file.length(), and the content type is the one
 * given to the constructor.
 */
package com.belsatro.sdk.service.web.request.file;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class BelsatroProgressRequestBody extends RequestBody {
	private static final int DEFAULT_BUFFER_SIZE = 2048;

	private final File file;
	private final MediaType contentType;
	/**
	 * This must be set before writeTo runs, which calls it on every chunk without a null check.
	 */
	ProgressPercentage progressPercentageListener;

	public BelsatroProgressRequestBody(File file, MediaType contentType) {
		this.file = file;
		this.contentType = contentType;
	}

	@Override
	public long contentLength() {
		return file.length();
	}

	@Override
	public MediaType contentType() {
		return contentType;
	}

	public void setProgressListener(ProgressPercentage listener) {
		progressPercentageListener = listener;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		long fileLength = contentLength();
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		// Each call to writeTo reopens the file and restarts the count at zero.
		try (Source source = Okio.source(file)) {
			long uploaded = 0;
			try (BufferedSource bufferedSource = Okio.buffer(source)) {
				int read;
				while ((read = bufferedSource.read(buffer)) != -1) {
					sink.write(buffer, 0, read);
					// For a 5000-byte file the listener sees 40, 81 and 100 after its three
					// chunks; an empty file reads -1 at once, so no division by zero happens.
					uploaded += read;
					// whole percent, computed in long arithmetic
					float progress = 100 * uploaded / fileLength;
					progressPercentageListener.getData(progress);
				}
			}
		}
	}

	public interface ProgressPercentage {
		void getData(float percentage);
	}
}
