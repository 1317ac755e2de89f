/*
 * The request body a producer submits, with Jakarta Bean Validation limits on its fields. The
 * limits apply only when a validator runs, because the getters and setters check nothing.
 */
package org.un.dnp.ua.common.dto.producer;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

public class ProducerInput {

	/**
	 * Required: one to ten channels, each non-blank and 2 to 256 characters long.
	 */
	@NotEmpty
	@Size(max = 10)
	public List<@NotBlank @Size(min = 2, max = 256) String> channels;
	
	/**
	 * May be null; if present, it holds at most 100 entries, each a non-blank valid email of 2 to
	 * 256 characters.
	 */
	@Size(max = 100)
	List<@NotBlank @Email @Size(min = 2, max = 256) String> recipients;

	@Size(max = 100)
	List<@NotBlank @Size(min = 2, max = 256) String> recipientsGroups;

	/**
	 * Must be present; it is boxed, so a missing value fails validation instead of defaulting to
	 * false.
	 */
	@NotNull
	public Boolean silent;

	@Valid
	public ProducerSegSubs segregationSubscription;

	/**
	 * Holds one to twenty entries with keys of 1 to 100 characters; the values are not checked.
	 */
	@NotEmpty
	@Size(max = 20)
	Map<@Size(min = 1, max = 100) String, Object> content;
	
    public List<String> getChannels() {
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }	

    public List<String> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<String> recipients) {
		this.recipients = recipients;
	}
	
	public List<String> getRecipientsGroups() {
		return recipientsGroups;
	}

	public void setRecipientsGroups(List<String> recipientsGroups) {
		this.recipientsGroups = recipientsGroups;
	}	
	
	public Boolean getSilent() {
		return silent;
	}

	public void setSilent(Boolean silent) {
		this.silent = silent;
	}
	
	public ProducerSegSubs getSegregationSubscription() {
		return segregationSubscription;
	}

	public void setSegregationSubscription(ProducerSegSubs segregationSubscription) {
		this.segregationSubscription = segregationSubscription;
	}
	
	public Map<String, Object> getContent() {
		return content;
	}

	public void setContent(Map<String, Object> content) {
		this.content = content;
	}
}
