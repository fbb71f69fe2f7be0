// Stand-in for the platform's API: encrypted pharmacy order DTO (the name is spelled so by the platform).
package com.jalmenex.life.pharmacy.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;

public class PharmacyOrderEncrpyted extends AbstractEncrypted {
}
