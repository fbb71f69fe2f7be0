package com.jalmenex.life.client;

/**
 * Holds the platform account service that health care professional accounts are kept by.
 */
public class HcpServiceImpl implements HcpService {

    private final com.jalmenex.life.security.api.AccountService accountService;

    public HcpServiceImpl(com.jalmenex.life.security.api.AccountService accountService) {
        this.accountService = accountService;
    }

    @Override
    public String getServiceName() {
        return "HcpService";
    }
}
