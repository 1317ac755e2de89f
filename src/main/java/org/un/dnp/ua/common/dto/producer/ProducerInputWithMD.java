package org.un.dnp.ua.common.dto.producer;

/**
 * Pairs a ProducerInput with its ProducerInputMD metadata.
 */
public class ProducerInputWithMD {

	public ProducerInputMD metaData;

	public ProducerInput producerInput;

}
