package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.GdotbpeticionsDiferides;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDocSF;

import java.io.IOException;
import java.util.List;

/**
 * Servei transaccional de la taula de peticions diferides i dels seus missatges.
 */
public interface ResilenciaTxBO {

    /** Retorna les peticions en estat PENDENT o ERROR_ENVIAR, per ID. */
    List<GdotbpeticionsDiferides> obtenirPeticionsDiferides();

    /** Retorna la petició amb aquest ID. */
    GdotbpeticionsDiferides obtenirPeticions(String idPeticio);

    /** Desa l'estat, els intents i el resultat de la petició. */
    void modificarPeticio(GdotbpeticionsDiferides peticio);

    /** Desa l'estat final de la petició i, si s'ha executat, n'esborra el contingut. */
    void processarTancarPeticio(GdotbpeticionsDiferides peticio);

    /** Desa el valor de la propietat PETICIONS_PENDENTS. */
    void modificarPropietatPeticionsPendents(String valor);

    /** Retorna el contingut desat amb la petició. */
    RetornDoc processarBaixarDocByPeticio(GdotbpeticionsDiferides peticio);

    /** Escriu el contingut desat amb la petició a un fitxer temporal i en retorna la ubicació. */
    RetornDocSF processarBaixarDocSFByPeticio(GdotbpeticionsDiferides peticio) throws IOException;

    /** Torna a encuar el missatge de tractament de peticions diferides, amb retard. */
    void processarEnviarMissatge(String text);

    /** Envia al client el resultat de la petició; si falla, la deixa en ERROR_ENVIAR. */
    void enviarMissatgeClient(GdotbpeticionsDiferides peticio, PeticioWrapper wrapper);

    /** Avisa al log de cada petició en estat ERROR. */
    void processarEnviamentWarnings();
}
