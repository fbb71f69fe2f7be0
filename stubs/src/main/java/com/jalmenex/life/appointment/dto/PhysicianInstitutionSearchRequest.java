// Stand-in for the platform's API: a search of physicians and institutions.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.shared.cdm.SearchLocation;
import java.util.Collection;

public class PhysicianInstitutionSearchRequest {
    private String country;
    private SearchLocation location;
    private Collection<SearchTerm> terms;
    private Collection<SearchFilter> filters;
    private ListPage page;

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public SearchLocation getLocation() { return location; }
    public void setLocation(SearchLocation location) { this.location = location; }
    public Collection<SearchTerm> getTerms() { return terms; }
    public void setTerms(Collection<SearchTerm> terms) { this.terms = terms; }
    public Collection<SearchFilter> getFilters() { return filters; }
    public void setFilters(Collection<SearchFilter> filters) { this.filters = filters; }
    public ListPage getPage() { return page; }
    public void setPage(ListPage page) { this.page = page; }
}
