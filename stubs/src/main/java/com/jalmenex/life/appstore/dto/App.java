// Stand-in for the platform's API: app DTO.
package com.jalmenex.life.appstore.dto;

public class App {
}
