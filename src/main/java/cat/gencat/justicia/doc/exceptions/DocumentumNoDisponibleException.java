package cat.gencat.justicia.doc.exceptions;

/**
 * Excepció que indica que el servidor Documentum no està disponible.
 */
public class DocumentumNoDisponibleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DocumentumNoDisponibleException(String message) {
        super(message);
    }
}
