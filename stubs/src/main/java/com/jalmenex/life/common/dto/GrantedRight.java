// Stand-in for the platform's API: common DTO GrantedRight.
package com.jalmenex.life.common.dto;

public class GrantedRight {
}
