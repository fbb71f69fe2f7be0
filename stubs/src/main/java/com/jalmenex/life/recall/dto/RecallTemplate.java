// Stand-in for the platform's API: recall template.
package com.jalmenex.life.recall.dto;

public class RecallTemplate {
}
