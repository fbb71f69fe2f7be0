/*
 * Sends a list of messages through the backend "Messaging" proxy that the shell supplies, and logs
 * any failure instead of passing it to the caller.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.messaging.api.MessagingService;
import com.jalmenex.life.messaging.dto.Message;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to send emails.
 */
public class MailSender {
	
	private final Logger logger = LoggerFactory.getLogger(MailSender.class);
	
	private static final String EMAIL_SENDING_ERROR = "Mail sending failed.";
	
	protected final Shell shell;
	
	public MailSender(Shell shell) {
		this.shell = shell;
	}

	public void sendMessages(List<Message> messages) {
		
		// Lists that CollectionUtils.isNotEmpty rejects are skipped, so no proxy is created for
		// them.
		if (CollectionUtils.isNotEmpty(messages)){
			// A new proxy is created on every call. Exceptions from creating it or from sending
			// are logged and not rethrown.
			try {
				shell.getBackendProxyFactory().createProxy("Messaging", MessagingService.class).sendTokenMessages(messages);
			} catch (Exception e){
				logger.error(EMAIL_SENDING_ERROR, e);
			}					
		}
	}
	
}
