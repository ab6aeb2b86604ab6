/*
 * Empty abstract base type for surveys, declaring no members.
 */
package com.belsatro.sdk.util.view.survey;

public abstract class SurveyBase {}
