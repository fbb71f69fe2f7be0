/*
 * Gets the key container for a message by passing the message id and document id to DialogService;
 * objectType is accepted but not used.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.dialog.api.DialogService;

import javax.annotation.Nonnull;

public class MessageKeyExtractor extends KeyExtractor {

	private final DialogService dialogService;

	public MessageKeyExtractor(@Nonnull DialogService dialogService) {
		this.dialogService = dialogService;
	}

	@Override
	public KeyContainer fillKeyContainer(@Nonnull String objectType, @Nonnull String objectId, @Nonnull String documentId) {
		// @Nonnull is not enforced at runtime, so a null document id is rejected here with a
		// BadArgumentException naming the message.
		if (documentId != null) {
			return dialogService.fillKeyContainer(objectId, documentId);
		} else {
			throw new BadArgumentException("The empty document id for message " + objectId + " is not allowed");
		}
	}
}
