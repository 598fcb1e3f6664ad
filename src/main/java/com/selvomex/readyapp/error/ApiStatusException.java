/*
 * Exception that carries an optional integer status code with its message; the wrapping
 * constructor copies the code from a wrapped ApiStatusException, and toString appends it when it
 * is not 0.
 */
package com.selvomex.readyapp.error;

public class ApiStatusException extends app.exception.AppException {
    
    /**
     * -1 marks a code that was never supplied; toString still prints it, because only 0 is left
     * out.
     */
    int statusCode = -1;

    public int getStatusCode() {
        return statusCode;
    }
    
    public ApiStatusException(String message) {
        super(message);
    }
    
    public ApiStatusException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }
    
    public ApiStatusException(Exception e) {
        super(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        if (e instanceof ApiStatusException) {
            statusCode = ((ApiStatusException)e).getStatusCode();
        }
    }
    
    @Override
    public String toString() {
        if (getMessage() != null) {
            if (statusCode != 0)
                return getMessage() + ". Status Code: " + statusCode;
            else 
                return getMessage();
        }
        
        return super.toString();
    }
}
