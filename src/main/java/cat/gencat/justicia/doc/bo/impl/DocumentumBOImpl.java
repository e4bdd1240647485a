/*
 * Implements document, procedure, demand and signature storage on a single Docbase. Every create
 * method reduces to desar(folder, bytes), with a null folder for plain documents, and every update
 * reduces to novaVersio(idDoc, bytes); the SF variants first load the bytes from the file path in
 * the request. Each write goes through docbaseDisponible, so an unavailable store raises
 * DocumentumNoDisponibleException before anything is written, and every successful result carries
 * return code 0.
 */
package cat.gencat.justicia.doc.bo.impl;

import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.doc.bo.DemandesBO;
import cat.gencat.justicia.doc.bo.GestioBO;
import cat.gencat.justicia.doc.bo.ProcedimentsBO;
import cat.gencat.justicia.doc.bo.SignaturesBO;
import cat.gencat.justicia.doc.exceptions.DocumentumNoDisponibleException;
import cat.gencat.justicia.doc.exceptions.GDO2Exception;
import cat.gencat.justicia.doc.model.xmlbeans.DocSF;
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
import cat.gencat.justicia.doc.model.xmlbeans.RetornIdNouDoc;
import cat.gencat.justicia.doc.model.xmlbeans.RetornNovaCarpetaProcediment;
import cat.gencat.justicia.doc.model.xmlbeans.RetornVersioDoc;

import documentum.Docbase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * GestioBO, DemandesBO, ProcedimentsBO i SignaturesBO sobre la docbase de Documentum.
 */
public class DocumentumBOImpl implements GestioBO, DemandesBO, ProcedimentsBO, SignaturesBO {

    /**
     * Must be injected through setDocbase before any call, because every method dereferences it.
     */
    private Docbase docbase;

    public void setDocbase(Docbase docbase) {
        this.docbase = docbase;
    }

    /**
     * Only reports availability and never throws DocumentumNoDisponibleException, unlike the write
     * paths.
     */
    public boolean revisaContext() {
        return docbase.isDisponible();
    }

    public RetornIdNouDoc nouDoc(PeticioNouDoc peticio) {
        return desar(null, peticio.getDoc().getDades());
    }

    public RetornIdNouDoc nouDocSF(PeticioNouDocSF peticio) {
        return desar(null, llegir(peticio.getDocSF()));
    }

    public RetornIdNouDoc nouDocSolicitudDemanda(PeticioNouDocSolicitudDemanda peticio) {
        return desar(peticio.getIdSolicitudDemanda(), peticio.getDoc().getDades());
    }

    public RetornIdNouDoc nouDocSolicitudDemandaSF(PeticioNouDocSolicitudDemandaSF peticio) {
        return desar(peticio.getIdSolicitudDemanda(), llegir(peticio.getDocSF()));
    }

    public RetornIdNouDoc nouDocProcediment(PeticioNouDocProcediment peticio) {
        return desar(peticio.getIdProcediment(), peticio.getDoc().getDades());
    }

    public RetornIdNouDoc nouDocProcedimentSF(PeticioNouDocProcedimentSF peticio) {
        return desar(peticio.getIdProcediment(), llegir(peticio.getDocSF()));
    }

    /**
     * The signed document's idDoc is passed as the folder, so the signature is stored as a new
     * document alongside it and not as a version of it.
     */
    public RetornIdNouDoc desarSignaturaDigital(PeticioDesarSignatura peticio) {
        return desar(peticio.getIdDoc(), peticio.getFirma().getDades());
    }

    public RetornNovaCarpetaProcediment novaCarpetaProcediment(PeticioNovaCarpetaProcediment peticio) {
        RetornNovaCarpetaProcediment retorn = RetornNovaCarpetaProcediment.Factory.newInstance();
        // Code 0 is set before the folder is created; if creation throws, this object is dropped
        // and the exception propagates instead.
        retorn.addNewDadesError().setCodiRetorn(0);
        retorn.setIdCarpeta(docbaseDisponible().crearCarpeta(peticio.getIdProcediment()));
        return retorn;
    }

    public RetornVersioDoc actualizarDoc(PeticioActualizarDoc peticio) throws GDO2Exception {
        return novaVersio(peticio.getIdDoc(), peticio.getDocTFNillable().getDades());
    }

    public RetornVersioDoc actualizarDocSF(PeticioActualizarDocSF peticio) throws GDO2Exception {
        return novaVersio(peticio.getIdDoc(), llegir(peticio.getDocTFNillableSF()));
    }

    /** Únic lloc que llança DocumentumNoDisponibleException. */
    private Docbase docbaseDisponible() {
        if (!docbase.isDisponible()) {
            throw new DocumentumNoDisponibleException("Documentum no disponible");
        }
        return docbase;
    }

    /**
     * Shared by all create operations; the new identifier comes from the docbase, and no check is
     * made here that the folder exists.
     */
    private RetornIdNouDoc desar(String carpeta, byte[] contingut) {
        RetornIdNouDoc retorn = RetornIdNouDoc.Factory.newInstance();
        retorn.addNewDadesError().setCodiRetorn(0);
        retorn.setIdDoc(docbaseDisponible().desar(carpeta, contingut));
        return retorn;
    }

    /**
     * Availability is checked before the lookup, so a down store gives
     * DocumentumNoDisponibleException even for an unknown id. A null version means no such
     * document and becomes GDO2Exception code 2. Otherwise the label is the new version count: a
     * document created once and updated once gets "2.0".
     */
    private RetornVersioDoc novaVersio(String idDoc, byte[] contingut) throws GDO2Exception {
        String versio = docbaseDisponible().novaVersio(idDoc, contingut);
        if (versio == null) {
            throw new GDO2Exception(2, "Document inexistent");
        }
        RetornVersioDoc retorn = RetornVersioDoc.Factory.newInstance();
        retorn.addNewDadesError().setCodiRetorn(0);
        retorn.setVersio(versio);
        return retorn;
    }

    /**
     * Reads the whole file into memory; an unreadable path becomes an unchecked
     * JusticiaSystemException whose message names the path.
     */
    private static byte[] llegir(DocSF docSF) {
        try {
            return Files.readAllBytes(Paths.get(docSF.getUbicacio()));
        } catch (IOException e) {
            throw new JusticiaSystemException("No s'ha pogut llegir " + docSF.getUbicacio(), e);
        }
    }
}
