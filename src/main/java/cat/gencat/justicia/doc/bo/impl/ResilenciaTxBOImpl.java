/*
 * Stores deferred requests in GDOTBPETICIONS_DIFERIDES through the inherited JdbcTemplate and
 * talks to two JMS queues through jmsTemplate. Rows are read without their DADES payload. The
 * payload is fetched by id when a document is downloaded and is cleared when a request is closed
 * as EXECUTAT. Processing triggers go to cua with a scheduled delay, while results go to cuaClient
 * as a map of id, input XML and output XML.
 */
package cat.gencat.justicia.doc.bo.impl;

import cat.gencat.justicia.doc.bo.ResilenciaTxBO;
import cat.gencat.justicia.doc.model.GdotbpeticionsDiferides;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDocSF;
import cat.gencat.justicia.doc.util.UtilsGDO;

import es.tsystems.common.model.util.LogUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.jms.Message;

import org.apache.activemq.ScheduledMessage;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

/**
 * ResilenciaTxBO sobre la taula GDOTBPETICIONS_DIFERIDES i les cues JMS.
 */
public class ResilenciaTxBOImpl extends JdbcDaoSupport implements ResilenciaTxBO {

    /**
     * The trailing space lets callers append a WHERE clause directly; DADES is left out so that
     * listing rows never loads the payload.
     */
    private static final String SELECT = "SELECT ID, OPERACIO, ESTAT, ESTAT_ANTERIOR, INTENTS, DATA_EXECUCIO, XML_ENTRADA, XML_SORTIDA, CODI_RETORN FROM GDOTBPETICIONS_DIFERIDES ";

    /**
     * Maps columns to properties by name, so ESTAT_ANTERIOR fills estatAnterior; column and field
     * names must stay in step.
     */
    private final BeanPropertyRowMapper<GdotbpeticionsDiferides> mapper = BeanPropertyRowMapper.newInstance(GdotbpeticionsDiferides.class);

    private JmsTemplate jmsTemplate;

    private String cua;

    private String cuaClient;

    /**
     * Delay in milliseconds applied to processing triggers through AMQ_SCHEDULED_DELAY; it is 0
     * unless set.
     */
    private long retard;

    public List<GdotbpeticionsDiferides> obtenirPeticionsDiferides() {
        // Picks up both new requests and those whose client notification failed, in ascending ID
        // order.
        return getJdbcTemplate().query(SELECT + "WHERE ESTAT IN ('PENDENT', 'ERROR_ENVIAR') ORDER BY ID", mapper);
    }

    public GdotbpeticionsDiferides obtenirPeticions(String idPeticio) {
        // A non-numeric id fails in Long.valueOf, and an id with no row makes queryForObject throw
        // instead of returning null.
        return getJdbcTemplate().queryForObject(SELECT + "WHERE ID = ?", mapper, Long.valueOf(idPeticio));
    }

    public void modificarPeticio(GdotbpeticionsDiferides peticio) {
        // Overwrites every mutable column from the object, nulls included; OPERACIO, XML_ENTRADA
        // and DADES are never touched.
        getJdbcTemplate().update("UPDATE GDOTBPETICIONS_DIFERIDES SET ESTAT = ?, ESTAT_ANTERIOR = ?, INTENTS = ?, DATA_EXECUCIO = ?, XML_SORTIDA = ?, CODI_RETORN = ? WHERE ID = ?",
                peticio.getEstat(), peticio.getEstatAnterior(), peticio.getIntents(), peticio.getDataExecucio(), peticio.getXmlSortida(), peticio.getCodiRetorn(), peticio.getId());
    }

    public void processarTancarPeticio(GdotbpeticionsDiferides peticio) {
        modificarPeticio(peticio);
        // Runs after the state write, so DADES is cleared only when the request just saved has
        // ESTAT EXECUTAT; failed requests keep their payload.
        getJdbcTemplate().update("UPDATE GDOTBPETICIONS_DIFERIDES SET DADES = NULL WHERE ID = ? AND ESTAT = 'EXECUTAT'", peticio.getId());
    }

    public void modificarPropietatPeticionsPendents(String valor) {
        getJdbcTemplate().update("UPDATE GDOTBPROPIETATS SET VALOR = ? WHERE NOM = 'PETICIONS_PENDENTS'", valor);
    }

    public RetornDoc processarBaixarDocByPeticio(GdotbpeticionsDiferides peticio) {
        RetornDoc retorn = RetornDoc.Factory.newInstance();
        retorn.addNewDadesError().setCodiRetorn(0);
        retorn.addNewDoc().setDades(dades(peticio));
        return retorn;
    }

    public RetornDocSF processarBaixarDocSFByPeticio(GdotbpeticionsDiferides peticio) throws IOException {
        RetornDocSF retorn = RetornDocSF.Factory.newInstance();
        retorn.addNewDadesError().setCodiRetorn(0);
        // Writes the payload to a new temp file in the default temp directory and returns its
        // path; nothing here deletes the file.
        retorn.addNewDocSF().setUbicacio(Files.write(Files.createTempFile("gdo", ".doc"), dades(peticio)).toString());
        return retorn;
    }

    private byte[] dades(GdotbpeticionsDiferides peticio) {
        return getJdbcTemplate().queryForObject("SELECT DADES FROM GDOTBPETICIONS_DIFERIDES WHERE ID = ?", byte[].class, peticio.getId());
    }

    public void processarEnviarMissatge(String text) {
        jmsTemplate.send(cua, session -> {
            Message missatge = session.createTextMessage(text);
            missatge.setStringProperty("OPERACIO", "TRACTAMENT_PETICIONS_DIFERIDES");
            missatge.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, retard);
            return missatge;
        });
    }

    public void enviarMissatgeClient(GdotbpeticionsDiferides peticio, PeticioWrapper wrapper) {
        HashMap<String, String> mapa = new HashMap<>();
        mapa.put("idPeticio", String.valueOf(peticio.getId()));
        mapa.put("peticio", peticio.getXmlEntrada());
        mapa.put("retorn", peticio.getXmlSortida());
        // Unlike in processarEnviarMissatge, a send failure is logged here and not propagated.
        // ERROR_ENVIAR is set only on the object, so the caller must save it; once saved,
        // obtenirPeticionsDiferides selects the request again.
        try {
            jmsTemplate.send(cuaClient, session -> {
                // The HashMap travels as a serialized ObjectMessage, so the receiver must allow
                // java.util classes to be deserialized.
                Message missatge = session.createObjectMessage(mapa);
                missatge.setStringProperty("OPERACIO", "RESILENCIA_GDO");
                return missatge;
            });
        } catch (JmsException e) {
            LogUtil.error(ResilenciaTxBOImpl.class, UtilsGDO.extreureAuditWrapper(wrapper, "enviarMissatgeClient"), e);
            peticio.setEstat("ERROR_ENVIAR");
        }
    }

    public void processarEnviamentWarnings() {
        for (GdotbpeticionsDiferides peticio : getJdbcTemplate().query(SELECT + "WHERE ESTAT = 'ERROR' ORDER BY ID", mapper)) {
            Logger.getLogger(this.getClass()).warn("Petició " + peticio.getId() + " (" + peticio.getOperacio() + ") en ERROR, codi de retorn " + peticio.getCodiRetorn());
        }
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public void setCua(String cua) {
        this.cua = cua;
    }

    public void setCuaClient(String cuaClient) {
        this.cuaClient = cuaClient;
    }

    public void setRetard(long retard) {
        this.retard = retard;
    }
}
