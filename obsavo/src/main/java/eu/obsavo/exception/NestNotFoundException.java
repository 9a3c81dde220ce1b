package eu.obsavo.exception;

/** An operator that needs an enclosing nest has none. */
public class NestNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NestNotFoundException(String message) {
        super(message);
    }
}
