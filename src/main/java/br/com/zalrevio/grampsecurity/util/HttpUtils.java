package br.com.zalrevio.grampsecurity.util;

import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * POSTs to the web service and returns the response body. A server that cannot be reached
 * throws WithoutInternetException; any other failure is thrown as it is.
 */
public class HttpUtils {

	/**
	 * Milliseconds: 15 s to connect, 60 s for each blocking read of the response.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * Form POST (application/x-www-form-urlencoded, UTF-8).
	 */
	public static String postResponse(String url, List<NameValuePair> vars) throws Exception {
		// Spaces become +; these exact bytes also set the fixed length below.
		String form = URLEncodedUtils.format(vars, StandardCharsets.UTF_8);
		return post(url, "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Multipart POST: the values of imagem, video and audio are file paths sent as files, the
	 * others are sent as text.
	 */
	public static String postFilesResponse(String url, List<NameValuePair> vars) throws Exception {
		return postMultipart(url, vars, Arrays.asList("imagem", "video", "audio"));
	}

	/**
	 * Multipart POST of a panic: the values of video and audio are file paths sent as files.
	 */
	public static String postFilePanicResponse(String url, List<NameValuePair> vars) throws Exception {
		return postMultipart(url, vars, Arrays.asList("video", "audio"));
	}

	/**
	 * Null values are left out, and so are empty file paths.
	 */
	private static String postMultipart(String url, List<NameValuePair> vars, List<String> fileNames) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType textType = ContentType.create("text/plain", StandardCharsets.UTF_8);
		for (NameValuePair var : vars) {
			// Only names in fileNames are sent as files; anything else, even a path, goes as UTF-8
			// text.
			if (fileNames.contains(var.getName())) {
				if (StringUtils.isNotEmpty(var.getValue())) {
					// The file is read only when the entity is written out below, so a missing
					// file fails there.
					builder.addBinaryBody(var.getName(), new File(var.getValue()));
				}
			} else if (var.getValue() != null) {
				builder.addTextBody(var.getName(), var.getValue(), textType);
			}
		}

		HttpEntity entity = builder.build();
		// The whole body is built in memory because fixed-length streaming needs its size first; a
		// large video takes that much memory.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);

		// This content type carries the boundary the builder chose, so it must come from this
		// entity.
		return post(url, entity.getContentType().getValue(), body.toByteArray());
	}

	private static String post(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// Content-Length is exactly body.length; writing more or fewer bytes fails.
			connection.setFixedLengthStreamingMode(body.length);

			try {
				connection.connect();
			} catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
				throw new WithoutInternetException();
			}

			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// An error status makes getInputStream throw, so an error body is never returned.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			in.close();

			return new String(response.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs on every path, the WithoutInternetException one included.
			connection.disconnect();
		}
	}
}
