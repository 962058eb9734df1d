/*
 * Signals a Json response that failed validation, always with the fixed message "validation
 * error". The details travel in the public validationErrors list, stored as passed.
 */
package com.mivevex.shared.network.exception;

import com.mivevex.shared.data.ValidationError;

import app.download.HttpRequest;

import java.util.List;

/**
 * A JsonErrorResponseException carrying validation errors from a Json response object
 */
@SuppressWarnings("serial")
public final class JsonValidationErrorResponseException extends JsonErrorResponseException
{
	public final List<ValidationError> validationErrors;
	
	public JsonValidationErrorResponseException(HttpRequest request, List<ValidationError> validationErrors)
	{
		super(request, "validation error");
		this.validationErrors = validationErrors;
	}
}
