package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.exceptions.GDO2Exception;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioActualizarDoc;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioActualizarDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornVersioDoc;

/**
 * Servei de gestió de documents.
 */
public interface GestioBO {

    /** Indica si el context de Documentum està disponible. */
    boolean revisaContext();

    /** Desa un document nou. */
    RetornIdNouDoc nouDoc(PeticioNouDoc peticio);

    /** Desa un document nou llegit d'un fitxer. */
    RetornIdNouDoc nouDocSF(PeticioNouDocSF peticio);

    /** Afegeix una versió nova a un document. */
    RetornVersioDoc actualizarDoc(PeticioActualizarDoc peticio) throws GDO2Exception;

    /** Afegeix una versió nova, llegida d'un fitxer, a un document. */
    RetornVersioDoc actualizarDocSF(PeticioActualizarDocSF peticio) throws GDO2Exception;
}
