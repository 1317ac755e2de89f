/*
 * Parses JSON text into Jackson trees, checks bean constraints, and reads single fields from a
 * JsonNode with fallbacks. Both parse methods catch every exception, log the input at info level
 * and return null, so callers must check for null. The field readers use path(), so a missing
 * field never throws, and they coerce present values loosely. parseJSonNodeAsStrictInteger instead
 * rejects anything but an int-sized integer or integer text by throwing InputValidationException.
 */
package org.un.dnp.ua.common.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.exception.InputValidationException;

public class JSONUtils {

    
private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtils.class);

	
	public static JsonNode getJSONNodeFromJSONString(String JSONstring){
		
		JsonNode jsonNode = null;
		try {
			jsonNode = new ObjectMapper().readTree(JSONstring);
		}
		catch (Exception e) {
			LOGGER.info("getAADTokenFromAzureResponse. The JSON format of the azureResponseJSON is invalid:{}",JSONstring);
			return null;
		}
		return jsonNode;
		
	}
	
	
	public static ObjectNode getObjectNodeFromJSONString(String JSONstring){
		
		ObjectNode objectNode = null;
		try {
			// Binding to ObjectNode means a top-level array or scalar such as "[1]" also fails
			// here and returns null.
			objectNode = new ObjectMapper().readValue(JSONstring, ObjectNode.class);
		}
		catch (Exception e) {
			LOGGER.info("getObjectNodeFromJSONString. The JSON format of the azureResponseJSON is invalid:{}",JSONstring);
			return null;
		}
		return objectNode;
		
	}
	
	/**
	 * Returns null when the object meets every constraint and "The object is null" for null input.
	 * Otherwise it returns one violation as quoted path then message, such as 'email' must not be
	 * null, and which violation is picked follows the set's iteration order.
	 */
	public static String validatePOJO(Object obj) {
		String response = null;
		if (obj==null) {
			response = "The object is null"; 
		}else {
		
			// try-with-resources closes the factory at the end of each call, so every call builds
			// a new one.
			try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
			    Validator validator = factory.getValidator();
			    if (!validator.validate(obj).isEmpty()) {
			        ConstraintViolation<Object> someViolation = validator.validate(obj).iterator().next();
			        response = "'" + someViolation.getPropertyPath() + "' " + someViolation.getMessage();
			    }
			}
		}
	    
	    return response;
	}
	
	public static int parseJSonNodeAsStrictInteger(JsonNode node) throws InputValidationException {
        if (node == null || node.isMissingNode() || node.isNull()) {
            throw new InputValidationException("Error: The response node is null or does not exist.");
        }
        // Integral numbers pass only if they fit in an int: 42 gives 42, while 3000000000 or 4.5
        // skip both branches and reach the unsupported-type exception.
        if (node.isIntegralNumber() && node.canConvertToInt()) {
            return node.intValue();
        } else if (node.isTextual()) {
            // Text is trimmed before parsing, so " 17 " gives 17 and "+5" gives 5, while "4.5" or
            // "12abc" throws.
            String text = node.asText().trim();
            if (text.isEmpty()) {
                throw new InputValidationException("Error: Received an empty string instead of a valid number.");
            }
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new InputValidationException("Error: The text value '" + text + "' is not a valid integer.");
            }
        }
        throw new InputValidationException("Error: Unsupported data type detected: " + node.getNodeType());

    }
	
	
	
	
	public static Long getLong(JsonNode node, String fieldName) {
        return getLong(node, fieldName, null);
    }

    /**
     * path() returns a missing node instead of null, and a present value is coerced by asLong, so
     * "12" gives 12, "abc" gives 0 and true gives 1.
     */
    public static Long getLong(JsonNode node, String fieldName, Long defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        JsonNode v = node.path(fieldName);
        if (v.isMissingNode() || v.isNull()) {
            return defaultValue;
        }
        return v.asLong();
    }
    

    public static Integer getInt(JsonNode node, String fieldName) {
        return getInt(node, fieldName, null);
    }

    public static Integer getInt(JsonNode node, String fieldName, Integer defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        JsonNode v = node.path(fieldName);
        if (v.isMissingNode() || v.isNull()) {
            return defaultValue;
        }
        // asInt truncates decimals, so 3.9 gives 3.
        return v.asInt();
    }
    
    public static String getString(JsonNode node, String fieldName) {
        return getString(node, fieldName, null);
    }

    public static String getString(JsonNode node, String fieldName, String defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        JsonNode v = node.path(fieldName);
        if (v.isMissingNode() || v.isNull()) {
            return defaultValue;
        }
        // asText renders scalars as text, so 5 becomes "5", but an object or array field yields an
        // empty string.
        return v.asText();
    }
}
