package com.jalmenex.life.client;

import com.jalmenex.life.practice.dto.SignedChildJoinToken;

/**
 * Signs a child's consent to join the practice group of the given parent.
 */
public interface ChildJoinOperationSigner {
    SignedChildJoinToken signJoin(String parentCgmId);
}
