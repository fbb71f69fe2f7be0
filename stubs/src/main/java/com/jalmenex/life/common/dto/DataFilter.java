// Stand-in for the platform's API: common DTO DataFilter.
package com.jalmenex.life.common.dto;

import java.util.List;

public class DataFilter {
    private List<String> filter;
    private List<String> excludes;

    public List<String> getFilter() {
        return filter;
    }

    public void setFilter(List<String> filter) {
        this.filter = filter;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }
}
