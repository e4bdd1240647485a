/*
 * Declares document-management operations: creating a document from inline bytes or from a file
 * path, adding a version to an existing document, and checking whether the document store can be
 * used.
 */
package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.exceptions.GDO2Exception;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioActualizarDoc;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioActualizarDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornVersioDoc;

/**
 * Servei de gestió de documents; els mètodes SF llegeixen el contingut del fitxer docSF.ubicacio.
 */
public interface GestioBO {

    boolean revisaContext();

    RetornIdNouDoc nouDoc(PeticioNouDoc peticio);

    RetornIdNouDoc nouDocSF(PeticioNouDocSF peticio);

    /**
     * Throws GDO2Exception when the document cannot be versioned; the Documentum implementation
     * uses code 2 for an unknown idDoc.
     */
    RetornVersioDoc actualizarDoc(PeticioActualizarDoc peticio) throws GDO2Exception;

    RetornVersioDoc actualizarDocSF(PeticioActualizarDocSF peticio) throws GDO2Exception;
}
