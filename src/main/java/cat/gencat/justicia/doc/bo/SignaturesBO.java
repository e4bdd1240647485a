package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioDesarSignatura;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;

/**
 * Servei de signatures digitals: les desa a la carpeta idDoc, al costat del document signat.
 */
public interface SignaturesBO {

    /**
     * idDoc is used as the target folder, so no new version of the signed document is made.
     */
    RetornIdNouDoc desarSignaturaDigital(PeticioDesarSignatura peticio);
}
