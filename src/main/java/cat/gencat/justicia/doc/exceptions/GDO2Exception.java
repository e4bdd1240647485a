package cat.gencat.justicia.doc.exceptions;

/**
 * Excepció de negoci de GDO amb codi de retorn i missatge d'error.
 */
public class GDO2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final int codiRetorn;

    private final String msgError;

    public GDO2Exception(int codiRetorn, String msgError) {
        super(msgError);
        this.codiRetorn = codiRetorn;
        this.msgError = msgError;
    }

    public int getCodiRetorn() {
        return codiRetorn;
    }

    public String getMsgError() {
        return msgError;
    }
}
