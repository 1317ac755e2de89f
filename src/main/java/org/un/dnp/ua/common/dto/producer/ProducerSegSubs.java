package org.un.dnp.ua.common.dto.producer;

import jakarta.validation.constraints.Size;

/**
 * Three optional strings of at most 256 characters, checked when ProducerInput cascades
 * validation.
 */
public class ProducerSegSubs {

	@Size(max = 256)
	public String mission;

	@Size(max = 256)
	public String type;

	@Size(max = 256)
	public String subtype;
}
