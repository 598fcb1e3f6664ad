package kmp.error;

/**
 * The common exception thrown when a problem occurs while decoding or encoding KMP data.
 */
public class KmpException extends Exception
{
    /**
     * Initializes a new instance of the KmpException class.
     *
     * @param message The message that describes the error.
     */
    public KmpException(String message)
    {
        super(message);
    }
    
    /**
     * Creates an instance of KmpException with an inner-exception
     *
     * @param message The message that describes the error.
     * @param ex An exception explaining why this exception is thrown
     */
    public KmpException(String message, java.lang.Exception ex)
    {
        // Keeps the cause, so the underlying failure stays visible in the stack trace.
        super(message, ex);
    }

}
