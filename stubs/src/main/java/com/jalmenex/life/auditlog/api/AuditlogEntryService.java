// Stand-in for the platform's API: auditlog service interface AuditlogEntryService.
package com.jalmenex.life.auditlog.api;

public interface AuditlogEntryService {
}
