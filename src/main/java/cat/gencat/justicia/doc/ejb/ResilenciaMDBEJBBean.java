/*
 * Replays deferred document requests kept by the resilience layer and records confirmations for
 * them, as a JMS message-driven bean. A text message whose OPERACIO property is
 * TRACTAMENT_PETICIONS_DIFERIDES starts a batch: each pending request is marked EXECUTANT, then
 * dispatched by its operation name to the upload, update or new-folder handler, then closed. Each
 * handler parses the stored XML input, fetches content through ResilenciaTxBO, calls the business
 * service and writes the output XML, return code and state back onto the request.
 * DocumentumNoDisponibleException travels up to onMessage, which restores the request and re-sends
 * the trigger text instead of finishing the batch. Confirmation messages mark a single request
 * EXECUTAT, and all services are looked up from a Spring bean factory that setMessageDrivenContext
 * configures.
 */
package cat.gencat.justicia.doc.ejb;

import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.doc.bo.DemandesBO;
import cat.gencat.justicia.doc.bo.GestioBO;
import cat.gencat.justicia.doc.bo.ProcedimentsBO;
import cat.gencat.justicia.doc.bo.ResilenciaBO;
import cat.gencat.justicia.doc.bo.ResilenciaTxBO;
import cat.gencat.justicia.doc.bo.SignaturesBO;
import cat.gencat.justicia.doc.exceptions.DocumentumNoDisponibleException;
import cat.gencat.justicia.doc.exceptions.GDO2Exception;
import cat.gencat.justicia.doc.model.GdotbpeticionsDiferides;
import cat.gencat.justicia.doc.model.xmlbeans.DadesError;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioActualizarDoc;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioActualizarDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioDesarSignatura;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocProcedimentSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSolicitudDemanda;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNouDocSolicitudDemandaSF;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioNovaCarpetaProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornDocSF;
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornNovaCarpetaProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.RetornVersioDoc;
import cat.gencat.justicia.doc.util.UtilsGDO;
import cat.gencat.justicia.doc.utils.ExecutionContext;

import es.tsystems.common.model.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.ejb.support.AbstractJmsMessageDrivenBean;

/**
 * Message-bean que tracta els missatges de processament de peticions diferides i de confirmacions.
 * 
 */
public class ResilenciaMDBEJBBean extends AbstractJmsMessageDrivenBean implements MessageDrivenBean, MessageListener {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public ResilenciaMDBEJBBean() {

    }

    /**
     * Crear EJB.
     */
    public void ejbCreate() {
        Logger.getLogger(this.getClass()).warn("Inicialitzant MDB...");
        // super.ejbCreate in Spring's AbstractMessageDrivenBean loads the bean factory through the
        // locator set in setMessageDrivenContext and then calls onEjbCreate, so the BO getters
        // below only work once this line has run.
        super.ejbCreate();
        Logger.getLogger(this.getClass()).warn("MDB inicialitzat.");

    }

    /**
     * Esborrar EJB.
     */
    public void ejbRemove() {
        // Inicialment no fa res
    }

    /**
     * {@inheritDoc}
     * 
     */
    protected void onEjbCreate() {
        // Hook called from super.ejbCreate after the bean factory is loaded; here it only logs.
        Logger.getLogger(this.getClass()).warn("onEjbCreate()...");
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void setMessageDrivenContext(MessageDrivenContext context) {
        // The superclass keeps the context first; the locator and key set after it are read when
        // ejbCreate loads the factory, and the EJB container calls this method before ejbCreate.
        super.setMessageDrivenContext(context);

        // Clau de la factoria de beans definida a beanRefContext.xml
        String clau = "serviceLayer-context";
        // The classpath* prefix makes the locator read every spring/beanRefContext.xml on the
        // classpath, and the key below picks the serviceLayer-context entry from them.
        setBeanFactoryLocator(ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/beanRefContext.xml"));
        setBeanFactoryLocatorKey(clau);
    }

    /**
     * Each getter asks the Spring factory for the named bean on every call and keeps no reference;
     * a bean id mapped to another type fails here with ClassCastException.
     */
    private DemandesBO getDemandesBO() {
        return (DemandesBO) getBeanFactory().getBean("DemandesBO");
    }

    private GestioBO getGestioBO() {
        return (GestioBO) getBeanFactory().getBean("GestioBO");
    }

    private ProcedimentsBO getProcedimentsBO() {
        return (ProcedimentsBO) getBeanFactory().getBean("ProcedimentsBO");
    }

    private ResilenciaTxBO getResilenciaTxBO() {
        return (ResilenciaTxBO) getBeanFactory().getBean("ResilenciaTxBO");
    }

    private ResilenciaBO getResilenciaBO() {
        return (ResilenciaBO) getBeanFactory().getBean("ResilenciaBO");
    }

    private SignaturesBO getSignaturesBO() {
        return (SignaturesBO) getBeanFactory().getBean("SignaturesBO");
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void onMessage(Message message) {

        // NOTE - this is the primary method which gets called/invoked when
        // there is a JMS message to be
        // processed by this MDB

        Logger.getLogger(this.getClass()).warn("Resilencia-MDB");

        // Any exception that escapes the branches below lands in the outer catch, which logs it
        // and sets the pending-requests flag back to N so it is not left at S after a failed
        // batch.
        try {
            if (message instanceof TextMessage) {

                // A message with no OPERACIO property gives null here, so the equals call throws
                // and the outer catch logs it.
                String operacio = message.getStringProperty("OPERACIO");
                String text = ((TextMessage) message).getText();
                if (operacio.equals("TRACTAMENT_PETICIONS_DIFERIDES")) {
                    // When resilience is simulated or revisaContext returns false, the same
                    // trigger text goes to processarEnviarMissatge and the method returns without
                    // touching any request.
                    if (ExecutionContext.resilenciaSimulada || !getGestioBO().revisaContext()) {
                        Logger.getLogger(this.getClass()).warn("[" + text + "]Es posposa execució per mode resilent activat.");
                        getResilenciaTxBO().processarEnviarMissatge(text);
                        return;
                    }

                    // Processar

                    List<GdotbpeticionsDiferides> peticions = getResilenciaTxBO().obtenirPeticionsDiferides();
                    // With an empty list the loop is skipped, but warnings are still processed and
                    // the flag is still reset to N.
                    Logger.getLogger(this.getClass()).warn("[" + text + "] Es procedeix a executar " + peticions.size() + " peticions diferides.");
                    // The flag stays S while the batch runs; it is set back to N after the loop,
                    // on a Documentum postponement and in the outer catch.
                    getResilenciaTxBO().modificarPropietatPeticionsPendents("S");
                    for (GdotbpeticionsDiferides peticio : peticions) {
                        // Barregem el processament
                        String estat = peticio.getEstat();
                        try {
                            // estatAnterior feeds the ERROR_ENVIAR check in
                            // processarNovaCarpetaProcedimentResilent and the restore in the
                            // Documentum catch.
                            peticio.setEstatAnterior(peticio.getEstat());

                            peticio.setEstat("EXECUTANT");
                            // The attempt count goes up before the call: with intents 2 it becomes
                            // 3, goes back to 2 on a Documentum postponement, and stays 3 when a
                            // RuntimeException is caught.
                            peticio.setIntents(peticio.getIntents() + 1);
                            // The EXECUTANT state is persisted before the handler runs.
                            getResilenciaTxBO().modificarPeticio(peticio);

                            // A null operation throws NullPointerException, which the
                            // RuntimeException catch handles; a name not listed does nothing, and
                            // the request still reaches processarTancarPeticio with state
                            // EXECUTANT.
                            switch (peticio.getOperacio()) {
                            case "nouDocSolicitudDemandaSF":
                            case "nouDocSolicitudDemanda":
                            case "nouDocSF":
                            case "nouDoc":
                            case "nouDocProcedimentSF":
                            case "nouDocProcediment":
                            case "desarSignaturaDigital":
                                processarPujada(peticio);
                                break;
                            case "novaCarpetaProcediment":
                                processarNovaCarpetaProcedimentResilent(peticio);
                                break;
                            case "actualizarDocSF":
                            case "actualizarDoc":
                                processarActualitza(peticio);
                                break;
                            default:
                                break;
                            }
                            // Receives the request with the state, output XML and return code the
                            // handler has written on it.
                            getResilenciaTxBO().processarTancarPeticio(peticio);
                        } catch (DocumentumNoDisponibleException e) {

                            // Deixar en pendent. posposar.
                            peticio.setEstat(peticio.getEstatAnterior());
                            // The decrement undoes the increment above, so a postponement does not
                            // count as an attempt.
                            peticio.setIntents(peticio.getIntents() - 1);
                            getResilenciaTxBO().modificarPeticio(peticio);

                            Logger.getLogger(this.getClass()).warn("Es posposa execució per Documentum no disponible.");
                            getResilenciaTxBO().modificarPropietatPeticionsPendents("N");
                            // The trigger text is passed on again and the method returns at once,
                            // leaving the rest of the list untouched and skipping the warnings
                            // step.
                            getResilenciaTxBO().processarEnviarMissatge(text);
                            return;
                        } catch (RuntimeException e) {

                            // Restaurar l'estat i continuar amb la resta.
                            Logger.getLogger(this.getClass()).warn("No s'ha pogut executar la petició " + peticio.getId(), e);
                            // Only the state is restored; intents keeps its increment, and the
                            // loop goes on with the next request.
                            peticio.setEstat(estat);
                            getResilenciaTxBO().modificarPeticio(peticio);
                        }
                    }
                    // Runs only when the loop finishes without a postponement.
                    getResilenciaTxBO().processarEnviamentWarnings();
                    getResilenciaTxBO().modificarPropietatPeticionsPendents("N");

                } else if (operacio.equals("PROVA_GENEAR")) {
                    // This operation only logs.
                    Logger.getLogger(this.getClass()).warn("Primera peticion");
                }

                // A separate if rather than else-if, but operacio can match only one of the names,
                // so only one branch acts.
                if (operacio.equals("RESILENCIA_TRACTADA_GDO")) {

                    // The map is never filled in this branch, so the log line below always prints
                    // an empty map.
                    Map<String, String> mapaParametres = Collections.emptyMap();

                    try {

                        // The message body is taken as the id of the deferred request.
                        String idPeticio = ((TextMessage) message).getText();

                        // Modificar l'estat de la peticio a executar.
                        GdotbpeticionsDiferides peticioDiferida = getResilenciaTxBO().obtenirPeticions(idPeticio);
                        // Sets EXECUTAT whatever the request's current state is, then persists it.
                        peticioDiferida.setEstat("EXECUTAT");
                        getResilenciaTxBO().modificarPeticio(peticioDiferida);

                    } catch (JMSException e) {
                        // Only JMSException is caught here; other failures, such as a lookup
                        // error, reach the outer catch.
                        Logger.getLogger(this.getClass()).warn("No s'ha pogut recuperar missatge: " + mapaParametres, e);
                    }

                }

            } else if (message instanceof ObjectMessage) {

                String operacio = message.getStringProperty("OPERACIO");

                if (operacio.equals("RESILENCIA_GDO")) {

                    Map<String, String> mapaParametres = Collections.emptyMap();

                    try {

                        // The body must be a Map of String to String; another type fails the cast
                        // with ClassCastException, which the catch below logs.
                        mapaParametres = (Map) ((ObjectMessage) message).getObject();

                        // Obtindre per operacio
                        String idPeticio = mapaParametres.get("idPeticio");
                        // Both XML values are parsed before the update, so a parse failure in
                        // either one stops the request from being marked EXECUTAT.
                        PeticioNovaCarpetaProcediment peticio = PeticioNovaCarpetaProcediment.Factory.parse(mapaParametres.get("peticio"));
                        RetornNovaCarpetaProcediment retorn = RetornNovaCarpetaProcediment.Factory.parse(mapaParametres.get("retorn"));

                        Logger.getLogger(this.getClass()).warn("Tractant peticio " + idPeticio);

                        // Modificar l'estat de la peticio a executat.
                        GdotbpeticionsDiferides peticioDiferida = getResilenciaTxBO().obtenirPeticions(idPeticio);
                        peticioDiferida.setEstat("EXECUTAT");
                        getResilenciaTxBO().modificarPeticio(peticioDiferida);

                    } catch (Exception e) {
                        // The received parameters are logged so a failed confirmation can be
                        // traced.
                        Logger.getLogger(this.getClass()).warn("No s'ha pogut recuperar missatge: " + mapaParametres, e);
                    }

                }

            }
        } catch (Exception e) {
            Logger.getLogger(this.getClass()).warn("No s''ha pogut executar la cua de peticions: ", e);
            getResilenciaTxBO().modificarPropietatPeticionsPendents("N");
        }

    }

    /**
     * Replays one deferred upload. It parses the stored XML into the request type named by the
     * operation, downloads the content through ResilenciaTxBO and puts it into the request: the
     * location for SF variants, the data bytes for the others. It then calls the matching service,
     * so a maintainer adding an operation must add it both here and in the onMessage switch.
     */
    private void processarPujada(GdotbpeticionsDiferides peticio) {

        RetornIdNouDoc retornIdNouDoc = null;
        // Stays null if parsing fails, so the audit logging in the catch blocks receives a null
        // wrapper.
        PeticioWrapper wrapper = null;

        Logger.getLogger(this.getClass()).warn(peticio.getOperacio());
        // The execution date is set before the attempt, so failed attempts also record it.
        peticio.setDataExecucio(new Date());

        try {
            if (peticio.getOperacio().equals("nouDocSolicitudDemandaSF")) {

                PeticioNouDocSolicitudDemandaSF demanda = PeticioNouDocSolicitudDemandaSF.Factory.parse(peticio.getXmlEntrada());
                wrapper = demanda.getPeticioWrapper();

                // Baixar
                RetornDocSF docSF = getResilenciaTxBO().processarBaixarDocSFByPeticio(peticio);

                // Actualitzar contingut demanda
                demanda.getDocSF().setUbicacio(docSF.getDocSF().getUbicacio());

                // Desar
                retornIdNouDoc = getDemandesBO().nouDocSolicitudDemandaSF(demanda);

            } else if (peticio.getOperacio().equals("nouDocSolicitudDemanda")) {

                PeticioNouDocSolicitudDemanda demanda = PeticioNouDocSolicitudDemanda.Factory.parse(peticio.getXmlEntrada());
                wrapper = demanda.getPeticioWrapper();

                // Descarregar

                RetornDoc retorn = getResilenciaTxBO().processarBaixarDocByPeticio(peticio);

                // Actualitzar contingut demanda
                demanda.getDoc().setDades(retorn.getDoc().getDades());

                // Desar
                retornIdNouDoc = getDemandesBO().nouDocSolicitudDemanda(demanda);

            } else if (peticio.getOperacio().equals("nouDocSF")) {

                PeticioNouDocSF nouDoc = PeticioNouDocSF.Factory.parse(peticio.getXmlEntrada());
                wrapper = nouDoc.getPeticioWrapper();

                // Baixar
                RetornDocSF docSF = getResilenciaTxBO().processarBaixarDocSFByPeticio(peticio);

                // Actualitzar contingut demanda
                nouDoc.getDocSF().setUbicacio(docSF.getDocSF().getUbicacio());

                // Desar
                retornIdNouDoc = getGestioBO().nouDocSF(nouDoc);

            } else if (peticio.getOperacio().equals("nouDoc")) {

                PeticioNouDoc nouDoc = PeticioNouDoc.Factory.parse(peticio.getXmlEntrada());
                wrapper = nouDoc.getPeticioWrapper();

                // Descarregar

                RetornDoc retorn = getResilenciaTxBO().processarBaixarDocByPeticio(peticio);

                // Actualitzar contingut demanda
                nouDoc.getDoc().setDades(retorn.getDoc().getDades());

                // Desar
                retornIdNouDoc = getGestioBO().nouDoc(nouDoc);

            } else if (peticio.getOperacio().equals("nouDocProcedimentSF")) {

                PeticioNouDocProcedimentSF nouDoc = PeticioNouDocProcedimentSF.Factory.parse(peticio.getXmlEntrada());
                wrapper = nouDoc.getPeticioWrapper();

                // Baixar
                RetornDocSF docSF = getResilenciaTxBO().processarBaixarDocSFByPeticio(peticio);

                // Actualitzar contingut demanda
                nouDoc.getDocSF().setUbicacio(docSF.getDocSF().getUbicacio());

                // Desar
                retornIdNouDoc = getProcedimentsBO().nouDocProcedimentSF(nouDoc);

            } else if (peticio.getOperacio().equals("nouDocProcediment")) {

                PeticioNouDocProcediment nouDoc = PeticioNouDocProcediment.Factory.parse(peticio.getXmlEntrada());
                wrapper = nouDoc.getPeticioWrapper();

                // Descarregar
                RetornDoc retorn = getResilenciaTxBO().processarBaixarDocByPeticio(peticio);

                // Actualitzar contingut demanda
                nouDoc.getDoc().setDades(retorn.getDoc().getDades());

                // Desar
                retornIdNouDoc = getProcedimentsBO().nouDocProcediment(nouDoc);

            } else if (peticio.getOperacio().equals("desarSignaturaDigital")) {

                PeticioDesarSignatura novaSignatura = PeticioDesarSignatura.Factory.parse(peticio.getXmlEntrada());
                wrapper = novaSignatura.getPeticioWrapper();

                // Descarregar
                RetornDoc retorn = getResilenciaTxBO().processarBaixarDocByPeticio(peticio);

                // Actualitzar contingut demanda
                novaSignatura.getFirma().setDades(retorn.getDoc().getDades());

                // Desar
                retornIdNouDoc = getSignaturesBO().desarSignaturaDigital(novaSignatura);

            } else {
                // onMessage sends only the listed names here, so this is reached only through
                // another caller; it ends in the generic catch with state ERROR.
                throw new IllegalArgumentException("Només s'accepta pujar els serveis nouDocSolicitudDemanda, nouDocSolicitudDemandaSF, nouDoc, nouDocSF, nouDocProcediment, nouDocProcedimentSF i desarSignaturaDigital");
            }
            // State becomes EXECUTAT whenever the service returns, even with a nonzero code in its
            // DadesError; that code is stored for later inspection.
            peticio.setXmlSortida(retornIdNouDoc.toString());
            peticio.setCodiRetorn(retornIdNouDoc.getDadesError().getCodiRetorn());
            peticio.setEstat("EXECUTAT");

        } catch (DocumentumNoDisponibleException e) {
            // Perpetuar l'excepció
            LogUtil.error(ResilenciaMDBEJBBean.class, UtilsGDO.extreureAuditWrapper(wrapper, peticio.getOperacio()), e);
            // Rethrown with no throws clause, so this exception type is unchecked; it must be
            // caught ahead of the generic catch, or it would become an ERROR result instead of a
            // postponement.
            throw e;
        } catch (Exception e) {
            // An empty return is built and addNewDadesError creates the DadesError child that
            // tratarError fills.
            retornIdNouDoc = RetornIdNouDoc.Factory.newInstance();
            retornIdNouDoc.addNewDadesError();
            tratarError(wrapper, retornIdNouDoc.getDadesError(), e, peticio.getOperacio());

            peticio.setXmlSortida(retornIdNouDoc.toString());
            peticio.setCodiRetorn(retornIdNouDoc.getDadesError().getCodiRetorn());
            peticio.setEstat("ERROR");
        }

    }

    /**
     * Replays a deferred document update the same way, calling GestioBO's update services and
     * storing the returned version result, with the same rules for success, ERROR and rethrowing a
     * Documentum outage.
     */
    private void processarActualitza(GdotbpeticionsDiferides peticio) {

        RetornVersioDoc retornVersio = null;
        PeticioWrapper wrapper = null;

        Logger.getLogger(this.getClass()).warn(peticio.getOperacio());
        peticio.setDataExecucio(new Date());

        try {

            // The SF variant copies only the downloaded location into the request; the other
            // variant copies the data bytes.
            if (peticio.getOperacio().equals("actualizarDocSF")) {

                PeticioActualizarDocSF demanda = PeticioActualizarDocSF.Factory.parse(peticio.getXmlEntrada());
                wrapper = demanda.getPeticioWrapper();

                // Baixar
                RetornDocSF docSF = getResilenciaTxBO().processarBaixarDocSFByPeticio(peticio);

                // Actualitzar contingut demanda
                demanda.getDocTFNillableSF().setUbicacio(docSF.getDocSF().getUbicacio());

                // Actualitzar
                retornVersio = getGestioBO().actualizarDocSF(demanda);

            } else if (peticio.getOperacio().equals("actualizarDoc")) {

                PeticioActualizarDoc demanda = PeticioActualizarDoc.Factory.parse(peticio.getXmlEntrada());
                wrapper = demanda.getPeticioWrapper();

                // Descarregar
                RetornDoc doc = getResilenciaTxBO().processarBaixarDocByPeticio(peticio);

                // Actualitzar contingut demanda
                demanda.getDocTFNillable().setDades(doc.getDoc().getDades());

                // Actualitzar
                retornVersio = getGestioBO().actualizarDoc(demanda);

            } else {
                throw new IllegalArgumentException("Només s'accepta actualitzar els serveis actualitzarDocSF i actualitzarDoc");
            }

            // As with uploads, any returned result means EXECUTAT, with the service's own code
            // kept in codiRetorn.
            peticio.setXmlSortida(retornVersio.toString());
            peticio.setCodiRetorn(retornVersio.getDadesError().getCodiRetorn());
            peticio.setEstat("EXECUTAT");

        } catch (DocumentumNoDisponibleException e) {
            // Perpetuar l'excepció
            LogUtil.error(ResilenciaMDBEJBBean.class, UtilsGDO.extreureAuditWrapper(wrapper, peticio.getOperacio()), e);
            throw e;
        } catch (Exception e) {
            retornVersio = RetornVersioDoc.Factory.newInstance();
            retornVersio.addNewDadesError();
            tratarError(wrapper, retornVersio.getDadesError(), e, peticio.getOperacio());
            peticio.setXmlSortida(retornVersio.toString());
            peticio.setCodiRetorn(retornVersio.getDadesError().getCodiRetorn());
            peticio.setEstat("ERROR");
        }
    }

    /**
     * Replays a deferred new-folder request, then decides whether the client must be notified.
     * Requests with a solicitud id or itineration documents go to ENVIANT and are queued to the
     * client; the rest end EXECUTAT, or ERROR when the service failed.
     */
    private void processarNovaCarpetaProcedimentResilent(GdotbpeticionsDiferides peticioDiferida) {

        // Starts with an empty instance so peticio is never null in the catch; if parsing fails,
        // the id is empty and the array has length 0, so the request ends as ERROR.
        PeticioNovaCarpetaProcediment peticio = PeticioNovaCarpetaProcediment.Factory.newInstance();
        RetornNovaCarpetaProcediment retorn = null;

        try {

            peticio = PeticioNovaCarpetaProcediment.Factory.parse(peticioDiferida.getXmlEntrada());

            // When the previous state was ERROR_ENVIAR the service call is skipped and only the
            // routing below runs, so xmlSortida and codiRetorn keep their earlier values.
            if (!"ERROR_ENVIAR".equals(peticioDiferida.getEstatAnterior())) {

                peticioDiferida.setDataExecucio(new Date());
                retorn = getProcedimentsBO().novaCarpetaProcediment(peticio);

                peticioDiferida.setXmlSortida(retorn.toString());
                peticioDiferida.setCodiRetorn(retorn.getDadesError().getCodiRetorn());

            }

            // EXECUTAT only when idSolicitudDemanda is empty and there are no itineration document
            // ids; an id present or, for example, 2 document ids sends the request on as ENVIANT.
            if ((!StringUtils.isNotEmpty(peticio.getIdSolicitudDemanda())) && peticio.getIdDocumentsItineracioArray().length <= 0) {
                peticioDiferida.setEstat("EXECUTAT");
            } else {

                // The request is handed to enviarMissatgeClient together with the parsed request's
                // wrapper.
                peticioDiferida.setEstat("ENVIANT");

                // Encuar

                getResilenciaTxBO().enviarMissatgeClient(peticioDiferida, peticio.getPeticioWrapper());
            }

        } catch (DocumentumNoDisponibleException e) {
            // Perpetuar l'excepció
            LogUtil.error(ResilenciaMDBEJBBean.class, UtilsGDO.extreureAuditWrapper(peticio.getPeticioWrapper(), peticioDiferida.getOperacio()), e);
            // Rethrown for onMessage to postpone the batch; the wrapper comes from the parsed or
            // empty request.
            throw e;
        } catch (Exception e) {
            retorn = RetornNovaCarpetaProcediment.Factory.newInstance();
            retorn.addNewDadesError();
            tratarError(peticio.getPeticioWrapper(), retorn.getDadesError(), e, peticioDiferida.getOperacio());

            peticioDiferida.setXmlSortida(retorn.toString());
            peticioDiferida.setCodiRetorn(retorn.getDadesError().getCodiRetorn());
            // Same routing as the success path, but with ERROR instead of EXECUTAT; when there is
            // something to send, the client is still queued, carrying the error return.
            if ((!StringUtils.isNotEmpty(peticio.getIdSolicitudDemanda())) && peticio.getIdDocumentsItineracioArray().length <= 0) {
                peticioDiferida.setEstat("ERROR");
            } else {

                peticioDiferida.setEstat("ENVIANT");

                // Encuar
                getResilenciaTxBO().enviarMissatgeClient(peticioDiferida, peticio.getPeticioWrapper());
            }

        }

    }

    /**
     * Fills a DadesError from an exception and logs it with audit data taken from the wrapper. A
     * GDO2Exception gives its own code and message; a JusticiaSystemException whose cause is a
     * GDO2Exception with, for example, code 7 gives codiRetorn 7 and the cause's message and
     * trace; anything else gets a generic code and text.
     */
    public static void tratarError(PeticioWrapper wrapper, DadesError d, Exception e, String nomMetode) {
        LogUtil.error(ResilenciaMDBEJBBean.class, UtilsGDO.extreureAuditWrapper(wrapper, nomMetode), e);

        Writer result = new StringWriter();
        if (e instanceof GDO2Exception) {
            GDO2Exception ex = (GDO2Exception) e;
            d.setCodiRetorn(ex.getCodiRetorn());
            d.setMsgError(ex.getMsgError());
            e.printStackTrace(new PrintWriter(result));
        } else if (e instanceof JusticiaSystemException && e.getCause() != null && e.getCause() instanceof GDO2Exception) {
            GDO2Exception ex = (GDO2Exception) e.getCause();
            d.setCodiRetorn(ex.getCodiRetorn());
            d.setMsgError(ex.getMsgError());
            ex.printStackTrace(new PrintWriter(result));
        } else {
            // Fallback for every other exception type: a fixed code 1 and a fixed message.
            d.setCodiRetorn(1);
            d.setMsgError("error desconegut");
            e.printStackTrace(new PrintWriter(result));
        }
        // descError holds the full stack trace text printed into the StringWriter above.
        d.setDescError(result.toString());
        // Execution time is always written as 0 on these error results.
        d.setExecTime(0L);
    }

}
