package cat.gencat.justicia.doc.utils;

/**
 * Context d'execució de GDO.
 */
public class ExecutionContext {

    /** Simula el mode resilent (propietat de sistema gdo.resilenciaSimulada). */
    public static boolean resilenciaSimulada = Boolean.getBoolean("gdo.resilenciaSimulada");
}
