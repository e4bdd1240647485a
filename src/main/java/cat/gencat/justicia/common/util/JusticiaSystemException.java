package cat.gencat.justicia.common.util;

/**
 * Excepció de sistema no controlada de Justícia.
 */
public class JusticiaSystemException extends RuntimeException {

    /**
     * Unchecked, so DocumentumBOImpl.llegir can wrap an IOException and keep its path in the
     * message.
     */
    public JusticiaSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
