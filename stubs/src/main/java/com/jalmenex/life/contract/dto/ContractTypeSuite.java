// Stand-in for the platform's API: contract DTO.
package com.jalmenex.life.contract.dto;

public class ContractTypeSuite {
}
