// Stand-in for the platform's API: resources service interface ResourcesService.
package com.jalmenex.life.resources.api;

public interface ResourcesService {
}
