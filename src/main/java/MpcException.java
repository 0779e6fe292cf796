/**
 * Checked exception that carries only a message string to its caller.
 */
public class MpcException extends Exception {
    public MpcException(String message) {
        super(message);
    }
}
