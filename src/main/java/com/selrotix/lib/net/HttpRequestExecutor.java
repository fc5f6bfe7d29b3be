/*
 * Builds Apache HttpClient GET and POST requests, sends them through HttpManager, and turns each
 * response into a typed value with a Processor. Every execute method ends in processResponse,
 * which checks the status, hands the entity stream to the processor and then consumes the entity.
 * POST comes in three forms: a raw JSON string, a multipart form of text fields, and a multipart
 * form with an added file part. The executor keeps no per-request fields; each request lives only
 * in its own method call.
 */
package com.selrotix.lib.net;

import com.selrotix.lib.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

public class HttpRequestExecutor<T> {

	private static final String TAG = LogUtil.makeLogTag("HttpRequestExecutor");

	public HttpRequestExecutor() {
	}

	public T executeGet(Processor<T> processor, String uri) throws IOException, HttpStatusException {
		HttpGet get = new HttpGet(uri);

		LogUtil.d(TAG, "executeGet URI %s", uri);

		HttpResponse response = HttpManager.execute(get);

		LogUtil.d(TAG, "executeGet URI %s Finished!", uri);

		return processResponse(response, processor, uri);
	}

	/**
	 * Sends values as a raw JSON string in UTF-8; null sends the POST with no body.
	 */
	public T executePost(Processor<T> processor, String uri, String values) throws IOException, HttpStatusException {
		HttpPost post = new HttpPost(uri);

		// Both headers are set so the server reads the body as JSON and answers in JSON.
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json");

		if (values != null)
			post.setEntity(new StringEntity(values, HTTP.UTF_8));

		LogUtil.d(TAG, "executePost URI %s ", uri);

		HttpResponse response = HttpManager.execute(post);

		LogUtil.d(TAG, "executePost URI - %s Finished!", uri);

		return processResponse(response, processor, uri);

	}

	/**
	 * Sends each pair as a UTF-8 text part of a multipart form; null values give an empty form. No
	 * Content-type header is set here, the multipart entity supplies its own.
	 */
	public T executePost(Processor<T> processor, String uri, List<NameValuePair> values) throws IOException, HttpStatusException {

		HttpPost post = new HttpPost(uri);
		post.setHeader("Accept", "application/json");

		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// Add the string values as parts.
		if (values != null) {
			for (NameValuePair nameValuePair : values) {
				multipartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName(HTTP.UTF_8)));
			}
		}

		post.setEntity(multipartEntity);

		LogUtil.d(TAG, "executePost URI %s ", uri);

		HttpResponse response = HttpManager.execute(post);

		LogUtil.d(TAG, "executePost URI - %s Finished!", uri);

		return processResponse(response, processor, uri);
	}

	/**
	 * Works like the list form of executePost, plus a file part under imageKey when imageFile is
	 * not null. Text parts come first in list order, then the file.
	 */
	public T executePostMultiPart(Processor<T> processor, String uri, List<NameValuePair> values, String imageKey,
			File imageFile) throws IOException, HttpStatusException {

		HttpPost post = new HttpPost(uri);
		post.setHeader("Accept", "application/json");

		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// Add the string values as parts.
		if (values != null) {
			for (NameValuePair nameValuePair : values) {
				multipartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName(HTTP.UTF_8)));
			}
		}

		// Add the image
		if (imageFile != null) {
			multipartEntity.addPart(imageKey, new FileBody(imageFile));
		}

		post.setEntity(multipartEntity);

		LogUtil.d(TAG, "executePostMultiPart URI %s ", uri);

		HttpResponse response = HttpManager.execute(post);

		LogUtil.d(TAG, "executePostMultiPart URI - %s Finished!", uri);

		return processResponse(response, processor, uri);
	}

	private boolean isStatusOk(int statusCode) {
		// Only 200 and 204 count as success, so a 201 or a 304, for example, makes processResponse
		// throw.
		return statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT;
	}

	private T processResponse(HttpResponse response, Processor<T> processor, String uri) throws IOException,
			HttpStatusException {

		HttpEntity entity = null;

		try {
			int statusCode = response.getStatusLine().getStatusCode();
			LogUtil.d(TAG, "StatusCode: " + statusCode);

			entity = response.getEntity();

			// The status is checked before reading the body, so an error response is never parsed,
			// yet the finally block still consumes its entity.
			if (!isStatusOk(statusCode)) {
				LogUtil.e(TAG, "Throwing Error StatusCode: " + statusCode);
				throw new HttpStatusException(statusCode, "Status code: " + statusCode + " from " + uri);
			}

			if (entity != null) {
				InputStream in = entity.getContent();
				// The processor must read everything it needs before returning, because the
				// finally block consumes the entity and its stream right afterwards.
				if (processor != null)
					return processor.processResponse(in);
			}

		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}

		// Reached when getEntity returns null or no processor was given, and callers then receive
		// null, not an error.
		LogUtil.w(TAG, "Result not found for URI %s", uri);
		return null;
	}
}
