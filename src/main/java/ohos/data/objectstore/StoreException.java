package ohos.data.objectstore;

/**
 * Thrown when an {@link ObjectStore} cannot keep or hand out an object.
 */
public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
