// Stand-in for the platform's API: practice backend service.
package com.jalmenex.life.practice.api;

public interface ContactsGroupService {
}
