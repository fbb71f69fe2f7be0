// Stand-in for the platform's API: common DTO SearchSort.
package com.jalmenex.life.common.dto;

public class SearchSort {
}
