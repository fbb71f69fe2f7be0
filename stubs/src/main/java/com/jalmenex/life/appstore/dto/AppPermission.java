// Stand-in for the platform's API: app permission DTO.
package com.jalmenex.life.appstore.dto;

public class AppPermission {
}
