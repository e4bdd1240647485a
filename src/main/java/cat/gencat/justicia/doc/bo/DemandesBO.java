package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSolicitudDemanda;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSolicitudDemandaSF;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;

/**
 * Servei de documents de sol·licituds de demanda: els desa a la carpeta idSolicitudDemanda.
 */
public interface DemandesBO {

    /**
     * Stores the document in the idSolicitudDemanda folder. The SF variant reads its content from
     * the file at docSF.ubicacio.
     */
    RetornIdNouDoc nouDocSolicitudDemanda(PeticioNouDocSolicitudDemanda peticio);

    RetornIdNouDoc nouDocSolicitudDemandaSF(PeticioNouDocSolicitudDemandaSF peticio);
}
