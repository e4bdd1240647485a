package es.tsystems.common.model.util;

import org.apache.log4j.Logger;

/**
 * Utilitats de log.
 */
public class LogUtil {

    /** Escriu un error al log de la classe. */
    public static void error(Class<?> classe, String missatge, Throwable t) {
        // Logs under the given class's logger, not LogUtil's.
        Logger.getLogger(classe).error(missatge, t);
    }
}
