package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSolicitudDemanda;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSolicitudDemandaSF;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;

/**
 * Servei de documents de sol·licituds de demanda.
 */
public interface DemandesBO {

    /** Desa un document nou a la carpeta de la sol·licitud de demanda. */
    RetornIdNouDoc nouDocSolicitudDemanda(PeticioNouDocSolicitudDemanda peticio);

    /** Desa un document nou, llegit d'un fitxer, a la carpeta de la sol·licitud de demanda. */
    RetornIdNouDoc nouDocSolicitudDemandaSF(PeticioNouDocSolicitudDemandaSF peticio);
}
