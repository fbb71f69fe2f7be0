// Stand-in for the platform's API: hint directory service (module "News").
package com.jalmenex.life.news.api;

public interface HintDirectoryService {
}
