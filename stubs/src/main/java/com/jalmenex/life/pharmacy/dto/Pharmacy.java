// Stand-in for the platform's API: pharmacy organization.
package com.jalmenex.life.pharmacy.dto;

import com.jalmenex.life.shared.cdm.Organization;

public class Pharmacy extends Organization {
}
