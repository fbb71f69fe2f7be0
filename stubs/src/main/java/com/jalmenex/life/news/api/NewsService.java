// Stand-in for the platform's API: news service (module "News").
package com.jalmenex.life.news.api;

public interface NewsService {
}
