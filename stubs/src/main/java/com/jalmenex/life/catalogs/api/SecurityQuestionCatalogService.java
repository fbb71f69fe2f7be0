// Stand-in for the platform's API: catalogs backend service for security questions.
package com.jalmenex.life.catalogs.api;

import com.jalmenex.life.catalogs.dto.SecurityQuestion;
import java.util.Collection;

public interface SecurityQuestionCatalogService {
    Collection<SecurityQuestion> getAllEntries();
}
