/*
 * Starts an embedded EJB container whose JMS adapter runs a non-persistent ActiveMQ broker with
 * scheduled-message support, plus a pooled message-driven bean container.
 */
package cat.gencat.justicia.doc.ejb;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

/**
 * Contenidor EJB incrustat (OpenEJB), amb el broker ActiveMQ a tcp://localhost:61616.
 */
public class Contenidor {

    /** Arrenca el contenidor. */
    public static EJBContainer arrencar() {
        // Allows java.util classes such as HashMap to be deserialized from ObjectMessage bodies.
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,org.apache.activemq");
        Properties p = new Properties();
        p.put("Default JMS Resource Adapter", "new://Resource?type=ActiveMQResourceAdapter");
        p.put("Default JMS Resource Adapter.BrokerXmlConfig", "broker:(tcp://localhost:61616)?useJmx=false&persistent=false&schedulerSupport=true");
        // create=false makes the in-VM connection use the broker started from BrokerXmlConfig
        // instead of starting another one.
        p.put("Default JMS Resource Adapter.ServerUrl", "vm://localhost?create=false");
        p.put("Default MDB Container", "new://Container?type=MESSAGE");
        p.put("Default MDB Container.Pool", "true");
        p.put("Default MDB Container.MinSize", "1");
        return EJBContainer.createEJBContainer(p);
    }

    /** Arrenca el contenidor i espera. */
    public static void main(String[] args) throws InterruptedException {
        arrencar();
        // Joining the current thread never returns, which keeps the process running.
        Thread.currentThread().join();
    }
}
