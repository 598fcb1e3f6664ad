/*
 * A checked exception with an optional message and cause; each constructor only forwards its
 * arguments to Exception.
 */
package app.exception;

public class AppException extends Exception {

    public AppException(){
        super();
    }

    public AppException(String message){
        super(message);
    }

    public AppException(String message, Exception e){
        super(message, e);
    }
}
