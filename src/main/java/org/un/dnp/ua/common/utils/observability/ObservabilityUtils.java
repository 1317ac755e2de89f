package org.un.dnp.ua.common.utils.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.obs.ObservabilityData;

public class ObservabilityUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObservabilityUtils.class);
	// Observability logger
	private static final Logger OBSERVABILITY_LOGGER = LoggerFactory.getLogger("observability");
	
	
	/**
	 * Writes the same JSON line to the dedicated "observability" logger and to this class's
	 * logger. The level is matched case-insensitively and an unrecognised value logs at info. A
	 * null level throws before anything is logged.
	 */
	public static void saveLog(String level, ObservabilityData obsData) throws JsonProcessingException {
		
		ObjectMapper mapper = new ObjectMapper();
		String obsDataStr = mapper.writeValueAsString(obsData);
		
		switch (level.toUpperCase()) {
			case "INFO":
				OBSERVABILITY_LOGGER.info(obsDataStr);
				// Also show the log in the platform log
				LOGGER.info(obsDataStr);
				break;

			case "DEBUG":
				OBSERVABILITY_LOGGER.debug(obsDataStr);
				// Also show the log in the platform log
				LOGGER.debug(obsDataStr);
				break;

			case "ERROR":
				OBSERVABILITY_LOGGER.error(obsDataStr);
				// Also show the log in the platform log
				LOGGER.error(obsDataStr);
				break;

			case "WARN":
				OBSERVABILITY_LOGGER.warn(obsDataStr);
				// Also show the log in the platform log
				LOGGER.warn(obsDataStr);
				break;

			default:
				OBSERVABILITY_LOGGER.info(obsDataStr);
				// Also show the log in the platform log
				LOGGER.info(obsDataStr);
				break;
		}
	}
		
}
