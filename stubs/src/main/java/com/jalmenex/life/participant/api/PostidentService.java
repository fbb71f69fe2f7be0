// Stand-in for the platform's API: participant service interface PostidentService.
package com.jalmenex.life.participant.api;

public interface PostidentService {
}
