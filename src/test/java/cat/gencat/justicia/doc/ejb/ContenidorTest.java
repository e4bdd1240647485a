/*
 * Runs the whole path end to end: it starts the embedded container, stores one pending nouDoc
 * request in the in-memory H2 database, sends a processing trigger over TCP to ResilenciaQueue,
 * and polls until the row reaches EXECUTAT.
 */
package cat.gencat.justicia.doc.ejb;

import static org.junit.Assert.assertEquals;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jms.core.JmsTemplate;

/**
 * Prova del MDB desplegat al contenidor, que rep el missatge per tcp.
 */
public class ContenidorTest {

    @Test
    public void executaPeticioEnviadaAlContenidor() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and the test
        // reads the same URL back for its own JdbcTemplate.
        System.setProperty("gdo.jdbc.url", "jdbc:h2:mem:gdo;DB_CLOSE_DELAY=-1");
        EJBContainer contenidor = Contenidor.arrencar();
        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(System.getProperty("gdo.jdbc.url")));
        jdbc.update("INSERT INTO GDOTBPETICIONS_DIFERIDES (OPERACIO, ESTAT, XML_ENTRADA, DADES) VALUES ('nouDoc', 'PENDENT', '<xml-fragment><doc/></xml-fragment>', X'01')");
        new JmsTemplate(new ActiveMQConnectionFactory("tcp://localhost:61616")).send("ResilenciaQueue", sessio -> {
            Message missatge = sessio.createTextMessage("contenidor");
            missatge.setStringProperty("OPERACIO", "TRACTAMENT_PETICIONS_DIFERIDES");
            return missatge;
        });
        String estat = null;
        // Polls at most 100 times at 100 ms, about 10 seconds; the unfiltered SELECT requires the
        // table to hold exactly this one row.
        for (int i = 0; i < 100 && !"EXECUTAT".equals(estat); i++) {
            Thread.sleep(100);
            estat = jdbc.queryForObject("SELECT ESTAT FROM GDOTBPETICIONS_DIFERIDES", String.class);
        }
        assertEquals("EXECUTAT", estat);
        contenidor.close();
    }
}
