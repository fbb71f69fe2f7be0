// Stand-in for the platform's API: content service (module "News").
package com.jalmenex.life.news.api;

public interface ContentService {
}
