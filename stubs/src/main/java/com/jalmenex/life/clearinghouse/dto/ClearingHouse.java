// Stand-in for the platform's API: clearing house organization.
package com.jalmenex.life.clearinghouse.dto;

import com.jalmenex.life.shared.cdm.Organization;

public class ClearingHouse extends Organization {
}
