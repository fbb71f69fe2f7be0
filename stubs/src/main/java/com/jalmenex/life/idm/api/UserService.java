// Stand-in for the platform's API: idm service interface UserService.
package com.jalmenex.life.idm.api;

public interface UserService {
}
