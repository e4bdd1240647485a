package cat.gencat.justicia.common.util;

/**
 * Excepció de sistema no controlada de Justícia.
 */
public class JusticiaSystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JusticiaSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
