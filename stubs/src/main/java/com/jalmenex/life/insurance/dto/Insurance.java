// Stand-in for the platform's API: insurance organization.
package com.jalmenex.life.insurance.dto;

import com.jalmenex.life.shared.cdm.Organization;

public class Insurance extends Organization {
}
