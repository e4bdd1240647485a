package cat.gencat.justicia.doc.exceptions;

/**
 * Excepció de negoci de GDO amb codi de retorn i missatge d'error.
 */
public class GDO2Exception extends Exception {

    /**
     * Copied into DadesError.codiRetorn. Code 2 means the document to update does not exist.
     */
    private final int codiRetorn;

    public GDO2Exception(int codiRetorn, String msgError) {
        super(msgError);
        this.codiRetorn = codiRetorn;
    }

    public int getCodiRetorn() {
        return codiRetorn;
    }

    /**
     * Returns the same text as getMessage.
     */
    public String getMsgError() {
        return getMessage();
    }
}
