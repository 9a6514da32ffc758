// Stand-in of the platform type: the platform's runtime error.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause) {
        super(cause);
    }

    public KDException(Throwable cause, ErrorCode code) {
        super(code.getMessage(), cause);
    }
}
