package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * Answers a 413 (Request Entity Too Large) error with its status.
 */
public class RequestEntityTooLargeExceptionMapper implements ExceptionMapper<ClientErrorException> {
    @Override
    public Response toResponse(ClientErrorException exception) {
        return Response.status(413).build();
    }
}
