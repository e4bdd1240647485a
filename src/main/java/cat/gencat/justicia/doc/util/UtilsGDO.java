package cat.gencat.justicia.doc.util;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;

/**
 * Utilitats de GDO.
 */
public class UtilsGDO {

    /** Retorna el text d'auditoria d'un mètode: el seu nom, amb l'aplicació i l'usuari de la petició. */
    public static String extreureAuditWrapper(PeticioWrapper wrapper, String nomMetode) {
        // A null wrapper still yields a label, for example "[enviarMissatgeClient]", so logging
        // never fails on it.
        if (wrapper == null) {
            return "[" + nomMetode + "]";
        }
        return "[" + nomMetode + "] aplicacio=" + wrapper.getAplicacio() + " usuari=" + wrapper.getUsuari();
    }
}
