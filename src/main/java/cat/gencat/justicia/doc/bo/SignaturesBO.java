package cat.gencat.justicia.doc.bo;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioDesarSignatura;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;

/**
 * Servei de signatures digitals.
 */
public interface SignaturesBO {

    /** Desa la signatura digital al costat del document signat. */
    RetornIdNouDoc desarSignaturaDigital(PeticioDesarSignatura peticio);
}
