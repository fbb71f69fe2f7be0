// Stand-in for the platform's API: common DTO ListFilter.
package com.jalmenex.life.common.dto;

public class ListFilter {
}
