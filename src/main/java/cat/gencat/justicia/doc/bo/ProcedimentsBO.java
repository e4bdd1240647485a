package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocProcedimentSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNovaCarpetaProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornNovaCarpetaProcediment;

/**
 * Servei de documents i carpetes de procediments.
 */
public interface ProcedimentsBO {

    /** Desa un document nou a la carpeta del procediment. */
    RetornIdNouDoc nouDocProcediment(PeticioNouDocProcediment peticio);

    /** Desa un document nou, llegit d'un fitxer, a la carpeta del procediment. */
    RetornIdNouDoc nouDocProcedimentSF(PeticioNouDocProcedimentSF peticio);

    /** Crea la carpeta del procediment. */
    RetornNovaCarpetaProcediment novaCarpetaProcediment(PeticioNovaCarpetaProcediment peticio);
}
