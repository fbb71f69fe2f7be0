// Stand-in for the platform's API: hint service (module "News").
package com.jalmenex.life.news.api;

public interface HintService {
}
