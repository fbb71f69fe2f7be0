package com.jalmenex.life.client;

/**
 * Holds the platform hint service proxy (module "News").
 */
public class HintServiceImpl implements HintService {

    private final com.jalmenex.life.news.api.HintService hintService;

    public HintServiceImpl(com.jalmenex.life.news.api.HintService hintService) {
        this.hintService = hintService;
    }

    @Override
    public String getServiceName() {
        return "HintService";
    }
}
