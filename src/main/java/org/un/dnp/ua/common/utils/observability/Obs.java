/*
 * Fills an ObservabilityData record and writes it out as one JSON log entry. Callers first copy
 * client details from a servlet request or a WebSocket handshake into the record's context. They
 * then call log, either directly or through logFromResponseType, which picks the level from an
 * HTTP status. log stamps time, fixed fields and host names, then hands the record to
 * ObservabilityUtils.saveLog, which serializes it and writes it to both the "observability" logger
 * and that class's own logger. The record is changed in place, so reusing one record across calls
 * overwrites earlier values.
 */
package org.un.dnp.ua.common.utils.observability;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.InetAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.HandshakeRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.obs.ObservabilityData;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.umc.bean.GlobalConfigUMC;

public class Obs {
	private static final Logger LOGGER = LoggerFactory.getLogger(Obs.class);
	
	
	/**
	 * Overwrites the timestamp, version, level, type, channel, message, host environment, host
	 * names and the context's epoch-millisecond timestamp. obsData and its context must be
	 * non-null.
	 */
	public static void log(String level, ObservabilityData obsData, String message) {

		
		obsData.setTimestamp(ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT));
        obsData.setVersion(1);
        obsData.setLevel(level);
        obsData.setType("communications");
        obsData.setChannel("metricslog");
        obsData.setMessage(message);
		obsData.getContext().setHostEnvironment(GlobalConfigUMC.gethostEnvironment());
		
		
		try{
			// If the host name cannot be resolved, the failure is only logged and the host fields
			// keep their old values, so the entry is still written.
			InetAddress address = InetAddress.getLocalHost();
			obsData.setHost(address.getHostName());
		    obsData.getContext().setHostHostname(address.getHostName());
		}
		catch(Exception e) {
			LOGGER.error("Obs. Error getting the hostname to use it for the Observability log. Message: {}",e.getMessage());
		}
		
		// Time in milliseconds for Epoch 
		obsData.getContext().setTimestamp(System.currentTimeMillis());
		
		
		// Serialization errors are logged here and not rethrown, so a JSON failure never reaches
		// the caller.
		try {
			ObservabilityUtils.saveLog(level,obsData);
		} catch (JsonProcessingException e) {
			LOGGER.error("Obs. Error captured from 'saveLog' for the Observability log. Message: {}",e.getMessage());
		}
	}
	
	/**
	 * Overwrites the four client fields of the context; call this before log so they appear in the
	 * written entry.
	 */
	public static void setInfoFromHeadersHttpServletRequest(ObservabilityData obsData, HttpServletRequest request) {
		
		// Observability information related to the call, taken from the request headers
		String callOriginIp = SessionManager.getOriginIPFromHeaders(request);
		String callXfwd = SessionManager.getXFwdFromHeaders(request);
		String callUserAgent = SessionManager.getUserAgentFromHeaders(request);
		String callUrlPath = HttpUtils.getRequestURLPath(request);

		
			obsData.getContext().setClientIp(callOriginIp);
			obsData.getContext().setClientXforwardedfor(callXfwd);
			obsData.getContext().setUserAgentOriginal(callUserAgent);
			obsData.getContext().setUrlPath(callUrlPath);
			
	}
	
	/**
	 * Fills the same four fields as the servlet variant, read from a WebSocket handshake request
	 * instead.
	 */
	public static void setInfoFromHeadersHandshakeRequest(ObservabilityData obsData, HandshakeRequest request) {
		
		// Observability information related to the call, taken from the request headers
		String callOriginIp = SessionManager.getOriginIPFromHeadersFromHSRequest(request);
		String callXfwd = SessionManager.getXFwdFromHeadersFromHSRequest(request);
		String callUserAgent = SessionManager.getUserAgentFromHeadersFromHSRequest(request);
		String callUrlPath = HttpUtils.getRequestURLPathFromHSRequest(request);

		
			obsData.getContext().setClientIp(callOriginIp);
			obsData.getContext().setClientXforwardedfor(callXfwd);
			obsData.getContext().setUserAgentOriginal(callUserAgent);
			obsData.getContext().setUrlPath(callUrlPath);
			
	}
	
	// Log method where you pass as params the Response and optionally a message to show
	public static void logFromResponseType(ObservabilityData obsData, Response response) {
		logFromResponseType(obsData, response,null);
	}
	public static void logFromResponseType(ObservabilityData obsData, Response response, String messageParam) {
		
		String level = "";
		// Only 200 counts as INFO. 401 and 403 give WARN, and every other status, including 201,
		// 204 or 404, gives ERROR.
		if (response.getStatus() == Response.Status.OK.getStatusCode()){
			level = "INFO";
		}
		else if ( ((response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) || (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode())) ) {
			level = "WARN";
		}
		else {
			level = "ERROR";
		}
		
		String messageToLog = "";
		// A null or blank message falls back to the entity's toString. A null entity throws inside
		// the try and leaves the message empty.
		if (messageParam != null && !messageParam.trim().equals("")) {
			messageToLog = messageParam;
		}
		else {
			try {
				messageToLog = response.getEntity().toString();
			} catch (Exception e) {
				messageToLog = "";
			}
		}
		log(level, obsData, messageToLog);

	}
}
