/*
 * Declares the persistence and messaging steps of deferred-request processing: listing and loading
 * stored requests, updating and closing them, reading their stored content inline or as a file,
 * setting the pending-requests flag, and sending queue messages and warnings.
 */
package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.GdotbpeticionsDiferides;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDocSF;

import java.io.IOException;
import java.util.List;

/**
 * Taula de peticions diferides (els mètodes de contingut llegeixen DADES) i missatges de resiliència.
 */
public interface ResilenciaTxBO {

    List<GdotbpeticionsDiferides> obtenirPeticionsDiferides();

    GdotbpeticionsDiferides obtenirPeticions(String idPeticio);

    void modificarPeticio(GdotbpeticionsDiferides peticio);

    /**
     * Closing also drops the stored content once the request is in state EXECUTAT.
     */
    void processarTancarPeticio(GdotbpeticionsDiferides peticio);

    void modificarPropietatPeticionsPendents(String valor);

    RetornDoc processarBaixarDocByPeticio(GdotbpeticionsDiferides peticio);

    RetornDocSF processarBaixarDocSFByPeticio(GdotbpeticionsDiferides peticio) throws IOException;

    void processarEnviarMissatge(String text);

    void enviarMissatgeClient(GdotbpeticionsDiferides peticio, PeticioWrapper wrapper);

    void processarEnviamentWarnings();
}
