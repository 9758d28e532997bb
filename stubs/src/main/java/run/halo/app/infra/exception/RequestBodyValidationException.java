/*
 * Builds its 400 reason as a bracketed list, such as [name: must not be blank].
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the host's validation error: answers 400 with the errors as its reason.
 */
public class RequestBodyValidationException extends ResponseStatusException {

    public RequestBodyValidationException(Errors errors) {
        super(HttpStatus.BAD_REQUEST, errors.getAllErrors().stream()
            .map(error -> error instanceof FieldError fieldError
                ? fieldError.getField() + ": " + fieldError.getDefaultMessage()
                : error.getDefaultMessage())
            .toList()
            .toString());
    }
}
