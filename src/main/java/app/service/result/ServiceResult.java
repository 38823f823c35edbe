package app.service.result;

/**
 * A server call's outcome: success, the server's message (set when it refuses) and the data.
 */
public class ServiceResult<T> {
    public boolean success;
    public String message;
    public T data;
}
