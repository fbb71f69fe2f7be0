// Stand-in for the platform's API: survey backend service.
package com.jalmenex.life.survey.api;

public interface SurveyService {
}
