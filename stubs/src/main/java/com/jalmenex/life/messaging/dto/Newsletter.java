// Stand-in for the platform's API: newsletter.
package com.jalmenex.life.messaging.dto;

public class Newsletter {
    private String id;
    private String category;
    private String newsletterType;
    private String name;

    public Newsletter() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getNewsletterType() { return newsletterType; }
    public void setNewsletterType(String newsletterType) { this.newsletterType = newsletterType; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
