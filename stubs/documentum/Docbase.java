package documentum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Substitut en memòria de la docbase de Documentum, que aquí no es pot tenir: carpetes i documents amb les seves versions.
 */
public class Docbase {

    private final Map<String, String> carpetes = new HashMap<>();

    private final Map<String, String> carpetaDocument = new HashMap<>();

    private final Map<String, List<byte[]>> documents = new HashMap<>();

    private long seq;

    /** No disponible si documentum.disponible és "false". */
    public boolean isDisponible() {
        return !"false".equals(System.getProperty("documentum.disponible"));
    }

    /** Crea una carpeta i en retorna l'identificador. */
    public synchronized String crearCarpeta(String nom) {
        String id = "0b" + ++seq;
        carpetes.put(id, nom);
        return id;
    }

    /** Desa un document nou a la carpeta i en retorna l'identificador. */
    public synchronized String desar(String carpeta, byte[] contingut) {
        String id = "09" + ++seq;
        carpetaDocument.put(id, carpeta);
        documents.put(id, new ArrayList<>(Collections.singletonList(contingut)));
        return id;
    }

    /** Retorna l'etiqueta de la versió nova, o null si el document no existeix. */
    public synchronized String novaVersio(String idDoc, byte[] contingut) {
        List<byte[]> versions = documents.get(idDoc);
        if (versions == null) {
            return null;
        }
        versions.add(contingut);
        return versions.size() + ".0";
    }
}
