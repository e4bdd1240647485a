/*
 * Exercises the message-driven bean without a container by calling onMessage directly, so each
 * trigger is fully processed before the next assertion. The bean, the in-memory H2 database and
 * two consumers on an in-VM broker are static and shared by all tests. Rows are inspected through
 * JDBC, and the consumers capture what the bean sends to ResilenciaQueue and
 * ResilenciaClientQueue.
 */
package cat.gencat.justicia.doc.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.doc.exceptions.GDO2Exception;
import cat.gencat.justicia.doc.model.xmlbeans.DadesError;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.utils.ExecutionContext;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Proves del MDB cridat com ho fa el contenidor.
 */
public class ResilenciaMDBEJBBeanTest {

    private static ResilenciaMDBEJBBean bean = new ResilenciaMDBEJBBean();
    private static JdbcTemplate jdbc;
    private static MessageConsumer cua;
    private static MessageConsumer cuaClient;

    @BeforeClass
    public static void inici() throws Exception {
        System.setProperty("gdo.jdbc.url", "jdbc:h2:mem:gdo;DB_CLOSE_DELAY=-1");
        // Needed so that ObjectMessage.getObject can deserialize the HashMap the bean sends to the
        // client queue.
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,org.apache.activemq");
        // The vm URL starts a non-persistent broker inside the JVM on first connection; both
        // consumers share one auto-acknowledge session.
        Connection connexio = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
        connexio.start();
        Session sessio = connexio.createSession(false, Session.AUTO_ACKNOWLEDGE);
        cua = sessio.createConsumer(sessio.createQueue("ResilenciaQueue"));
        cuaClient = sessio.createConsumer(sessio.createQueue("ResilenciaClientQueue"));
        // Calls the bean lifecycle in container order, context first and then ejbCreate, with no
        // context available.
        bean.setMessageDrivenContext(null);
        bean.ejbCreate();
        jdbc = new JdbcTemplate(new DriverManagerDataSource(System.getProperty("gdo.jdbc.url")));
    }

    private static long inserir(String operacio, String cos) {
        // Every row starts PENDENT with a two-byte payload; MAX(ID) is taken as the new row's id,
        // which assumes increasing ids and no concurrent inserts.
        jdbc.update("INSERT INTO GDOTBPETICIONS_DIFERIDES (OPERACIO, ESTAT, XML_ENTRADA, DADES) VALUES (?, 'PENDENT', ?, ?)", operacio,
                "<xml-fragment>" + cos + "</xml-fragment>", new byte[] {1, 2});
        return jdbc.queryForObject("SELECT MAX(ID) FROM GDOTBPETICIONS_DIFERIDES", Long.class);
    }

    private static void enviar(String operacio, String text) throws Exception {
        ActiveMQTextMessage missatge = new ActiveMQTextMessage();
        missatge.setText(text);
        missatge.setStringProperty("OPERACIO", operacio);
        bean.onMessage(missatge);
    }

    private static Map<String, Object> fila(long id) {
        return jdbc.queryForMap("SELECT * FROM GDOTBPETICIONS_DIFERIDES WHERE ID = ?", id);
    }

    private static Object estat(long id) {
        return fila(id).get("ESTAT");
    }

    @Test
    public void executaLesDeuOperacions() throws Exception {
        // A first document is processed alone so that its real idDoc can be used by the three
        // operations that need an existing document.
        long nouDoc = inserir("nouDoc", "<doc/>");
        enviar("TRACTAMENT_PETICIONS_DIFERIDES", "t1");
        String doc = "<idDoc>" + RetornIdNouDoc.Factory.parse((String) fila(nouDoc).get("XML_SORTIDA")).getIdDoc() + "</idDoc>";
        // Ten requests, one per operation; nouDoc is already EXECUTAT, and INTENTS 1 confirms that
        // the second trigger does not run it again.
        long[] ids = {nouDoc, inserir("nouDocSF", "<docSF/>"), inserir("nouDocProcediment", "<idProcediment>P</idProcediment><doc/>"),
            inserir("nouDocProcedimentSF", "<idProcediment>P</idProcediment><docSF/>"),
            inserir("nouDocSolicitudDemanda", "<idSolicitudDemanda>S</idSolicitudDemanda><doc/>"),
            inserir("nouDocSolicitudDemandaSF", "<idSolicitudDemanda>S</idSolicitudDemanda><docSF/>"),
            inserir("desarSignaturaDigital", doc + "<firma/>"), inserir("actualizarDoc", doc + "<docTFNillable/>"),
            inserir("actualizarDocSF", doc + "<docTFNillableSF/>"), inserir("novaCarpetaProcediment", "<idProcediment>P</idProcediment>")};
        enviar("TRACTAMENT_PETICIONS_DIFERIDES", "t2");
        for (long id : ids) {
            Map<String, Object> fila = fila(id);
            assertEquals(fila.toString(), "EXECUTAT", fila.get("ESTAT"));
            assertEquals(1, fila.get("INTENTS"));
            assertTrue(((String) fila.get("XML_SORTIDA")).contains("<codiRetorn>0</codiRetorn>"));
            assertEquals(null, fila.get("DADES"));
        }
        // With every request done, the pending-requests flag is expected to be N.
        assertEquals("N", jdbc.queryForObject("SELECT VALOR FROM GDOTBPROPIETATS WHERE NOM = 'PETICIONS_PENDENTS'", String.class));
    }

    @Test
    public void peticioFallidaQuedaEnError() throws Exception {
        // An update of an id with no stored document, an unclosed XML element and a valid request,
        // all processed by one trigger.
        long inexistent = inserir("actualizarDoc", "<idDoc>0999</idDoc><docTFNillable/>");
        long malformada = inserir("nouDoc", "<doc>");
        long correcta = inserir("nouDoc", "<doc/>");
        enviar("TRACTAMENT_PETICIONS_DIFERIDES", "t3");
        assertEquals("ERROR", estat(inexistent));
        // Code 2 and its message come from the GDO2Exception raised when versioning an unknown
        // document.
        assertEquals(2, fila(inexistent).get("CODI_RETORN"));
        assertTrue(((String) fila(inexistent).get("XML_SORTIDA")).contains("<msgError>Document inexistent</msgError>"));
        assertEquals("ERROR", estat(malformada));
        // A failed row does not stop later rows in the same run.
        assertEquals("EXECUTAT", estat(correcta));
    }

    @Test
    public void modeResilentPosposa() throws Exception {
        long id = inserir("nouDoc", "<doc/>");
        // Documentum is down for the first trigger, then back up with simulated resilience for the
        // second; both times the row must stay PENDENT.
        System.setProperty("documentum.disponible", "false");
        enviar("TRACTAMENT_PETICIONS_DIFERIDES", "t4");
        System.clearProperty("documentum.disponible");
        ExecutionContext.resilenciaSimulada = true;
        enviar("TRACTAMENT_PETICIONS_DIFERIDES", "t5");
        ExecutionContext.resilenciaSimulada = false;
        assertEquals("PENDENT", estat(id));
        // Each trigger is expected back unchanged on ResilenciaQueue with a 60000 ms delay
        // property, which the test only reads back.
        for (String text : new String[] {"t4", "t5"}) {
            TextMessage missatge = (TextMessage) cua.receive(5000);
            assertEquals(text, missatge.getText());
            assertEquals("TRACTAMENT_PETICIONS_DIFERIDES", missatge.getStringProperty("OPERACIO"));
            assertEquals(60000L, missatge.getLongProperty("AMQ_SCHEDULED_DELAY"));
        }
        // Removes the still-PENDENT row so that a trigger in another test does not process it.
        jdbc.update("DELETE FROM GDOTBPETICIONS_DIFERIDES WHERE ID = ?", id);
    }

    @Test
    public void confirmacionsMarquenExecutat() throws Exception {
        long demanda = inserir("novaCarpetaProcediment", "<idProcediment>P</idProcediment><idSolicitudDemanda>S</idSolicitudDemanda>");
        long itineracio = inserir("novaCarpetaProcediment", "<idProcediment>P</idProcediment><idDocumentsItineracio>D</idDocumentsItineracio>");
        // ERROR_ENVIAR rows are selected again just like PENDENT ones.
        jdbc.update("UPDATE GDOTBPETICIONS_DIFERIDES SET ESTAT = 'ERROR_ENVIAR' WHERE ID = ?", itineracio);
        enviar("TRACTAMENT_PETICIONS_DIFERIDES", "t6");
        assertEquals("ENVIANT", estat(demanda));
        assertEquals("ENVIANT", estat(itineracio));
        // Client messages follow ID order, so the demand request comes first.
        ObjectMessage missatge = (ObjectMessage) cuaClient.receive(5000);
        assertEquals("RESILENCIA_GDO", missatge.getStringProperty("OPERACIO"));
        assertEquals(String.valueOf(demanda), ((Map<?, ?>) missatge.getObject()).get("idPeticio"));
        // Feeding the client message back to the bean confirms the first request.
        bean.onMessage(missatge);
        assertEquals("EXECUTAT", estat(demanda));
        assertEquals(String.valueOf(itineracio), ((Map<?, ?>) ((ObjectMessage) cuaClient.receive(5000)).getObject()).get("idPeticio"));
        // The second request is confirmed instead by a RESILENCIA_TRACTADA_GDO text carrying its
        // id.
        enviar("RESILENCIA_TRACTADA_GDO", String.valueOf(itineracio));
        assertEquals("EXECUTAT", estat(itineracio));
    }

    @Test
    public void tratarErrorOmpleDadesError() {
        DadesError d = DadesError.Factory.newInstance();
        // A GDO2Exception supplies its own code and message, a JusticiaSystemException passes on
        // those of its GDO2Exception cause, and any other exception gets code 1; the same
        // DadesError is reused across the three calls.
        ResilenciaMDBEJBBean.tratarError(null, d, new GDO2Exception(3, "negoci"), "nouDoc");
        assertEquals(3, d.getCodiRetorn());
        assertEquals("negoci", d.getMsgError());
        ResilenciaMDBEJBBean.tratarError(null, d, new JusticiaSystemException("sistema", new GDO2Exception(4, "causa")), "nouDoc");
        assertEquals(4, d.getCodiRetorn());
        assertEquals("causa", d.getMsgError());
        ResilenciaMDBEJBBean.tratarError(null, d, new IllegalStateException(), "nouDoc");
        assertEquals(1, d.getCodiRetorn());
    }
}
