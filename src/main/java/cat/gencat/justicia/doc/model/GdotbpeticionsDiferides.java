/*
 * Holds one row of the deferred-request table as filled by a column-to-property row mapper; the
 * payload column DADES has no field and is read separately.
 */
package cat.gencat.justicia.doc.model;

import java.util.Date;

/**
 * Fila de la taula de peticions diferides GDOTBPETICIONS_DIFERIDES.
 */
public class GdotbpeticionsDiferides {

    private Long id;
    private String operacio;
    /**
     * States used in the shown code and tests: PENDENT, ERROR_ENVIAR, ENVIANT, EXECUTAT and ERROR.
     */
    private String estat;
    private String estatAnterior;
    /**
     * Primitive, so it cannot hold null; the tests expect 1 after a first successful run.
     */
    private int intents;
    private Date dataExecucio;
    private String xmlEntrada;
    private String xmlSortida;
    /**
     * Boxed, so a NULL column stays null; the tests expect 2 for an update of an unknown document.
     */
    private Integer codiRetorn;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getOperacio() { return operacio; }
    public void setOperacio(String operacio) { this.operacio = operacio; }
    public String getEstat() { return estat; }
    public void setEstat(String estat) { this.estat = estat; }
    public String getEstatAnterior() { return estatAnterior; }
    public void setEstatAnterior(String estatAnterior) { this.estatAnterior = estatAnterior; }
    public int getIntents() { return intents; }
    public void setIntents(int intents) { this.intents = intents; }
    public Date getDataExecucio() { return dataExecucio; }
    public void setDataExecucio(Date dataExecucio) { this.dataExecucio = dataExecucio; }
    public String getXmlEntrada() { return xmlEntrada; }
    public void setXmlEntrada(String xmlEntrada) { this.xmlEntrada = xmlEntrada; }
    public String getXmlSortida() { return xmlSortida; }
    public void setXmlSortida(String xmlSortida) { this.xmlSortida = xmlSortida; }
    public Integer getCodiRetorn() { return codiRetorn; }
    public void setCodiRetorn(Integer codiRetorn) { this.codiRetorn = codiRetorn; }
}
