package cat.gencat.justicia.doc.bo;

/**
 * Servei de resiliència.
 */
public interface ResilenciaBO {
}
