package cat.gencat.justicia.doc.exceptions;

/**
 * Excepció que indica que el servidor Documentum no està disponible.
 */
public class DocumentumNoDisponibleException extends RuntimeException {

    /**
     * Unchecked, and in the code shown it is thrown only from DocumentumBOImpl.docbaseDisponible.
     */
    public DocumentumNoDisponibleException(String message) {
        super(message);
    }
}
