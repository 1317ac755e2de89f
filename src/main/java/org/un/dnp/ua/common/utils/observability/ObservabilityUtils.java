package org.un.dnp.ua.common.utils.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.obs.ObservabilityData;

public class ObservabilityUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObservabilityUtils.class);
	// Observability logger
	private static final Logger LOGGER2 = LoggerFactory.getLogger("observability");
	
	
	public static void saveLog(String level, ObservabilityData obsData) throws JsonProcessingException {
		
		ObjectMapper mapper = new ObjectMapper();
		String obsDataStr = mapper.writeValueAsString(obsData);
		
		switch (level.toUpperCase()) {
			case "INFO":
				LOGGER2.info(obsDataStr);
				// Also show the log in the platform log
				LOGGER.info(obsDataStr);
				break;

			case "DEBUG":
				LOGGER2.debug(obsDataStr);
				// Also show the log in the platform log
				LOGGER.debug(obsDataStr);
				break;

			case "ERROR":
				LOGGER2.error(obsDataStr);
				// Also show the log in the platform log
				LOGGER.error(obsDataStr);
				break;

			case "WARN":
				LOGGER2.warn(obsDataStr);
				// Also show the log in the platform log
				LOGGER.warn(obsDataStr);
				break;

			default:
				LOGGER2.info(obsDataStr);
				// Also show the log in the platform log
				LOGGER.info(obsDataStr);
				break;
		}
	}
		
}
