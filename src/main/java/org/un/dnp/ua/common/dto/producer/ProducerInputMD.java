package org.un.dnp.ua.common.dto.producer;

/**
 * Message metadata; every field is boxed, so any of them may be null.
 */
public class ProducerInputMD {

	public Long msgReceptionTimestamp;
	
	public Integer msgExpirationTime;
	
	public Long msgId;

	public String msgPlatformType;

	public Boolean msgLive;

}
