/*
 * Wraps outgoing HTTP calls made with HttpURLConnection, plus small static helpers for URL and
 * Base64 encoding, redirect responses, URL allow/deny filters, IP checks and request paths.
 * invokeURL hands its arguments to invokeURLWithHeaders, which decides where parameters go, sets
 * timeouts, the bearer token and any extra headers, writes the body, then reads the status, the
 * raw bytes and the header map into a GenericHTTPReturn whatever the status is. Any IOException or
 * RuntimeException during the call is logged and rethrown as ProviderException. The connection is
 * disconnected in a finally block, whether the call succeeds or throws.
 */
package org.un.dnp.ua.common.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.HandshakeRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.ProviderException;

public class HttpUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

	private static final String REDIRECT_MESSAGE_PARAM_NAME = "message";

	private static final Pattern IPV4_PATTERN = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * The same call with no extra headers.
	 */
	public static GenericHTTPReturn invokeURL(String method, String url, String urlParams, String body, String bodyContentType,
			String bearerToken, Integer connTimeout, Integer readTimeout) throws ProviderException {
		return invokeURLWithHeaders(method, url, urlParams, body, bodyContentType, bearerToken, connTimeout, readTimeout, null);
	}

	/**
	 * Calls an URL and returns its status code, content and headers, whatever the status code is.
	 * Without a body, the urlParams go in the query string, or as a form in the body of a POST
	 * @throws ProviderException when the call cannot be done
	 */
	public static GenericHTTPReturn invokeURLWithHeaders(String method, String url, String urlParams, String body, String bodyContentType,
			String bearerToken, Integer connTimeout, Integer readTimeout, Map<String, String> headers) throws ProviderException {

		String locUrl = url;
		byte[] content = null;
		String contentType = bodyContentType;
		// A non-empty body takes precedence, and urlParams are then dropped entirely.
		if (body != null && !body.isEmpty()) {
			content = body.getBytes(StandardCharsets.UTF_8);
		} else if (urlParams != null && !urlParams.isEmpty()) {
			if ("POST".equalsIgnoreCase(method)) {
				content = urlParams.getBytes(StandardCharsets.UTF_8);
				// For a POST the params become a form body, and this content type replaces
				// bodyContentType.
				contentType = "application/x-www-form-urlencoded";
			} else {
				locUrl = url.concat(url.contains("?") ? "&" : "?").concat(urlParams);
			}
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(locUrl).openConnection();
			// A null method throws a NullPointerException here, which the catch below turns into a
			// ProviderException.
			connection.setRequestMethod(method.toUpperCase());
			if (connTimeout != null) {
				connection.setConnectTimeout(connTimeout);
			}
			if (readTimeout != null) {
				connection.setReadTimeout(readTimeout);
			}
			// Redirects are not followed, so a 3xx status and its Location header reach the
			// caller.
			connection.setInstanceFollowRedirects(false);
			if (bearerToken != null && !bearerToken.isEmpty()) {
				connection.setRequestProperty("Authorization", "Bearer ".concat(bearerToken));
			}
			if (headers != null) {
				// These are set after Authorization, so an "Authorization" entry in the map
				// replaces the bearer header.
				headers.forEach(connection::setRequestProperty);
			}
			if (content != null) {
				if (contentType != null && !contentType.isEmpty()) {
					// Set after the extra headers, so when there is content this Content-Type
					// overrides one given in the map.
					connection.setRequestProperty("Content-Type", contentType);
				}
				connection.setDoOutput(true);
				try (OutputStream os = connection.getOutputStream()) {
					os.write(content);
				}
			}

			GenericHTTPReturn result = new GenericHTTPReturn();
			result.setHttpCode(connection.getResponseCode());
			// For a status of 400 or more getInputStream would throw, so the error stream is read
			// instead. It can be null, which leaves the content empty.
			InputStream is = result.getHttpCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] raw = new byte[0];
			if (is != null) {
				try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					in.transferTo(out);
					raw = out.toByteArray();
				}
			}
			result.setContentRaw(raw);
			// The body is always decoded as UTF-8, whatever charset the response declares.
			result.setContent(new String(raw, StandardCharsets.UTF_8));
			// Copied into a new map. For HttpURLConnection this includes a null key holding the
			// status line.
			result.setHeaders(new HashMap<>(connection.getHeaderFields()));
			return result;
		} catch (IOException | RuntimeException e) {
			LOGGER.error("invokeURLWithHeaders. Error calling {} {}. Message: {}", method, url, e.getMessage());
			throw new ProviderException("Error calling the URL " + url + ". Message: " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A null value gives "". Otherwise the value is form-encoded, so a space becomes "+".
	 */
	public static String URLencodeValue(String value) {
		if (value == null) {
			return "";
		}
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String base64URLEncode(String value) {
		if (value == null) {
			return null;
		}
		// Uses the URL-safe alphabet, with "-" and "_" in place of "+" and "/", and keeps "="
		// padding.
		return Base64.getUrlEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the decoded value, or null when it cannot be decoded
	 */
	public static String base64URLDecode(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Trimmed before decoding, and padding is optional. An illegal character throws
			// IllegalArgumentException, which is handled below.
			return new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			LOGGER.info("base64URLDecode. The value is not valid base64URL: {}", value);
			return null;
		}
	}

	/**
	 * Redirects to the URL, adding the message as a parameter when it is not empty
	 */
	public static Response redirectToURLWithParams(String url, String message) {
		// A null URL gives a relative location, so a message alone yields "?message=...".
		String location = (url == null) ? "" : url;
		// A message of only whitespace adds no parameter.
		if (message != null && !message.trim().equals("")) {
			location = location.concat(location.contains("?") ? "&" : "?")
					.concat(REDIRECT_MESSAGE_PARAM_NAME).concat("=").concat(URLencodeValue(message));
		}
		return Response.status(Response.Status.FOUND).header("location", location).build();
	}

	/**
	 * The URL must match the allowed RegExp and must not match the denied one (when given)
	 */
	public static Boolean urlMatchesAllowedFilters(String url, String allowedRegExp, String deniedRegExp) {
		// Without an allowed pattern, every URL is refused. A blank denied pattern denies nothing.
		if (url == null || allowedRegExp == null || allowedRegExp.trim().equals("")) {
			return false;
		}
		try {
			// Pattern.matches needs the whole URL to match, not a part of it.
			if (!Pattern.matches(allowedRegExp, url)) {
				return false;
			}
			return deniedRegExp == null || deniedRegExp.trim().equals("") || !Pattern.matches(deniedRegExp, url);
		} catch (RuntimeException e) {
			LOGGER.error("urlMatchesAllowedFilters. Invalid RegExp. Message: {}", e.getMessage());
			return false;
		}
	}

	public static Boolean isValidIP(String ip) {
		if (ip == null || ip.trim().equals("")) {
			return false;
		}
		if (IPV4_PATTERN.matcher(ip).matches()) {
			return true;
		}
		if (!ip.contains(":")) {
			return false;
		}
		try {
			// Only IPv6 literals reach here, so no name is looked up
			InetAddress.getByName(ip);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The servlet request URI leaves out the query string.
	 */
	public static String getRequestURLPath(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		return request.getRequestURI();
	}

	public static String getRequestURLPathFromHSRequest(HandshakeRequest request) {
		if (request == null || request.getRequestURI() == null) {
			return "";
		}
		// Only the path part of the handshake URI is returned, without its query.
		return request.getRequestURI().getPath();
	}

}
