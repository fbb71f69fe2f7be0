// Stand-in for the platform's API: practice enum.
package com.jalmenex.life.practice.dto;

public enum ImageRole {
    LOGO, GALLERY
}
