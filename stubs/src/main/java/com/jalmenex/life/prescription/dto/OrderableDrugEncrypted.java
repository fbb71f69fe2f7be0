// Stand-in for the platform's API: encrypted orderable drug DTO.
package com.jalmenex.life.prescription.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;

public class OrderableDrugEncrypted extends AbstractEncrypted {
}
