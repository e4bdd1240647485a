/*
 * Declares how procedure documents are created, from inline bytes or from a file, and how a
 * procedure folder is created and its new identifier returned.
 */
package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocProcedimentSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNovaCarpetaProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornNovaCarpetaProcediment;

/**
 * Servei de documents i carpetes de procediments: els desa a la carpeta idProcediment.
 */
public interface ProcedimentsBO {

    RetornIdNouDoc nouDocProcediment(PeticioNouDocProcediment peticio);

    RetornIdNouDoc nouDocProcedimentSF(PeticioNouDocProcedimentSF peticio);

    /**
     * Returns the identifier of the created folder, not the procedure id that was passed in.
     */
    RetornNovaCarpetaProcediment novaCarpetaProcediment(PeticioNovaCarpetaProcediment peticio);
}
