package scanserver.released.dests;

import com.emc.documentum.rest.client.sample.model.RestObject;
import com.telnotra.dctm.facade.DocumentumItFacade;
import com.telnotra.dctm.facade.DocumentumUtil;
import com.telnotra.dctm.facade.ReleaseUtil;
import com.telnotra.dctm.gui.DocumentumReleaseCommon;
import com.imagetrust.tc.model.object.IBatch;
import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.IFolder;
import com.imagetrust.tc.model.object.INode;
import com.imagetrust.tc.model.object.IPage;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import scanclient.util.FileUtils;

import scancommon.model.release.ImageOutputUtils;
import scancommon.model.release.ImagesReleaseCommon;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

public class EMCDocumentumRestRelease implements ReleaseDestination {
    private ReleaseLog LOG;
    private int threadNum;
    private String wsUrl;
    private String wsUser;
    private String wsPassword;
    private String wsRepo;

    public EMCDocumentumRestRelease() {

    }

    @Override
    public void stop() throws LifecycleException {

    }

    @Override
    public void start() throws LifecycleException {

    }

    @Override
    public int getMaxConcurrentThreads() {
        // Set by configure, and always at least 1 once configure has succeeded.
        return threadNum;
    }

    @Override
    public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
        this.LOG = log;
        //parametrs
        try {
            threadNum =
                    Integer.parseInt(ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, "ConcurrentThreads"));
            // Zero or negative values fall back to 1 with a warning. A non-numeric value fails
            // configuration instead.
            if (threadNum <= 0) {
                log.warn(String.format("Invalid value for parameter %s: %d. Will assume 1 (single-threaded)", "ConcurrentThreads", threadNum));
                threadNum = 1;
            }
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("Error parsing concurrent threads parameter", ex);
        }

        wsUrl = ReleaseUtil.validateUrl(ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, "WsUrl"));
        wsUser = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, "User");
        wsPassword = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, "Password");
        wsRepo = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, "Repository");
    }

    /**
     * Holds the extension of every ImageOutputUtils.ImageFormat, and is filled once when the class
     * loads.
     */
    private static final Set<String> IMAGE_FILE_EXTENSIONS = new HashSet<String>(ImageOutputUtils.ImageFormat.values().length);

    static {
        for (ImageOutputUtils.ImageFormat f : ImageOutputUtils.ImageFormat.values()) {
            IMAGE_FILE_EXTENSIONS.add(f.ext());
        }
    }

    private static final String WS_Body = "{\"properties\":%s}";

    @Override
    public void release(ReleaseContext context) throws ReleaseException {
        LOG.debug("EMC Documentum REST Export start...");

        INode inode = context.getReleaseItem();
        String wsCabinet = ReleaseUtil.getRequiredParamField(context, "Cabinet");
        String wsDocType = ReleaseUtil.getRequiredParamField(context, "DocumentType");

        //ImagesRelease temp files are deleted after release unless this parameter is set to a value other than "Y"
        String paramDeleteTempFiles = context.getReleaseParameter("DeleteTempFiles");
        boolean isDeleteTempFiles = true;
        // When the parameter is absent, files are deleted. Any value other than exactly "Y",
        // including "y", keeps them.
        if (paramDeleteTempFiles != null) {
            isDeleteTempFiles = paramDeleteTempFiles.equals("Y");
        }

        // Instantiate documentum facade
        DocumentumItFacade facade = new DocumentumItFacade(wsUrl, wsRepo, wsUser, wsPassword, "true", "false");

        // Get Documentum Type Mapping List
        List<Map<String, Object>> wsDocAttributesList = null;
        List<DocumentumUtil.DocumentumTypeMapping> tms = null;
        try {
            wsDocAttributesList = facade.getDocumentAttributes(wsDocType);
        } catch (Exception ex) {
            String msg = "ERROR: facade.getDocumentFields : " + wsDocType;
            LOG.error(msg, ex);
            throw new ReleaseException(msg, ex);
        }

        try {
            tms = DocumentumReleaseCommon.getMappings(facade, wsDocType, ReleaseUtil.getRequiredParamField(context, "AppXtenderIndexFieldMapper"));

        } catch (Exception e) {
            String msg = "Failed to read Index Mappings";
            LOG.error(msg);
            throw new ReleaseException(msg, e);
        }

        String folderPathFormat = ReleaseUtil.getRequiredParamField(context, "FolderPathFormat");
        if (folderPathFormat == null) {
            folderPathFormat = "";
        }
        // replace object name if user provide the format
        DocumentumReleaseCommon.replaceObjectName(tms, context.getReleaseParameter("DocumentnameFormat"));

        Map<Long, List<File>> fileMap = ReleaseUtility.getExportedIDsMap(context);//key: ID of exported IDocument, value: list of exported files (potentially more than 1 file exported from 1 IDocument)
        // With nothing exported the method returns before any folder or document is created. The
        // facade and mappings were still read above.
        if (fileMap.isEmpty()) {//nothing to do
            return;
        }

        LOG.debug(String.format("Found %d INodes that were exported in a previous step", fileMap.size()));

        List<INode> releasables = new ArrayList<>();
        ImagesReleaseCommon.Level runLevel = (ImagesReleaseCommon.Level) context.getSharedObject("RunLevel");
        // At page run level every page of the release item is a candidate. Otherwise the
        // releasable nodes are collected from the item, and each is matched to its files by id.
        if (runLevel == ImagesReleaseCommon.Level.PAGE) {
            List<IPage> pages = inode.getPages();
            releasables.addAll(pages);
        } else {//run level is document or batch
            ReleaseUtility.collectReleasableNodes(inode, releasables);
        }

        // Target folder is the cabinet plus the evaluated FolderPathFormat, created if it does not exist
        String exportedFolderpath = "";
        // Only nodes with exported files are counted. The total logged is the size of fileMap, so
        // with page run level the counter can differ from the number of pages.
        int i = 0;
        for (INode exportedNode : releasables) {
            List<File> exportedFiles = fileMap.get(exportedNode.getId());
            if (exportedFiles == null || exportedFiles.isEmpty()) {
                continue;
            }
            i++;
            //Process this INode only if it was exported in a previous task
            LOG.debug(String.format("Processing INode %d/%d id=%d is %s, with %d exported files: %s", i, fileMap.size(),
                    exportedNode.getId(), exportedNode.getTypeName(), exportedFiles.size(),
                    exportedFiles.stream().map(Object::toString).collect(Collectors.joining(", "))));

            // The path is reset for each node so that folder segments from the previous node do
            // not accumulate.
            exportedFolderpath = "/" + wsCabinet;

            //Filderpathformat eval
            String evaluatedString = null;
            if (exportedNode instanceof IPage) {
                evaluatedString = (String) context.evaluateExpression(folderPathFormat, exportedNode);
            } else {
                //this was a RunLevel higher than page, like DOCUMENT or BATCH. Take any page to evaluate the folder name. Any
                //page will do because we're evaluating constants (like batch AppId, etc), not specific page properties
                evaluatedString = (String) context.evaluateExpression(folderPathFormat, exportedNode.getPages().get(0));//(page)
            }
            evaluatedString = evaluatedString.replace("\\", "/");
            // Backslashes were turned into slashes above; this collapses each run of slashes to
            // one, then drops one trailing and one leading slash, so "\A\\B\" becomes "A/B" and
            // the target is "/<Cabinet>/A/B". A result made only of slashes ends up empty and
            // leaves the cabinet as the target.
            evaluatedString = evaluatedString.replaceAll("\\/{2,}", "/").replaceAll("\\/$", "").replaceAll("^\\/", "").replaceAll("^\\/{1,}$", "");
            if (evaluatedString != null && !evaluatedString.isEmpty()) {
                exportedFolderpath = exportedFolderpath + "/" + evaluatedString;
            }

            /**
             * evaluate all mapped values from IT in preparation to send to
             * WS.
             */
            //Mapped wsFieldNames as keys and their IT values as values in this Map
            Map<String, Object> indexNameValueMap = new HashMap<String, Object>();

            //for each mapping, get the string IT value and data type from both sides
            //and use that to dictate the right object (of corresponding data type)
            //to send to WS
            for (DocumentumUtil.DocumentumTypeMapping tm : tms) {
                // A mapping without an IT value is skipped. A value that is empty, or that
                // evaluates to null, is also left out of the properties.
                if (tm.getItValue() == null) {
                    continue;
                }
                Object varValue;
                try {
                    varValue = setValueBasedOnDataType(tm.getDctmName(), tm.getItValue(), context, wsDocAttributesList, exportedNode);
                } catch (Exception ex) {
                    String msg = "Error in setting value based on WS data type: wsField: "
                            + tm.getDctmName() + " | IT value: " + tm.getItValue();
                    LOG.error(msg);
                    throw new ReleaseException(msg, ex);
                }

                if (varValue != null) {
                    indexNameValueMap.put(tm.getDctmName(), varValue);
                }
            }

            //file is one (of potentially multiple) ImageRelease temp files that coreponds to an IDocument or an IPage
            //send 1 WS call per each corresponding docrest Document to create
            for (File file : exportedFiles) {
                LOG.debug(String.format("Creating DocRest Document for file=%s, with exportedFolderpath=%s and %d properties",
                        file.getAbsolutePath(), exportedFolderpath, indexNameValueMap.size()));

                processDocument(context, file, exportedFolderpath, exportedNode, wsDocType, indexNameValueMap, facade);

                // A temp file is deleted only after its document was created. If creation throws,
                // that file and any remaining files of the release are kept. A failed delete only
                // logs a warning.
                if (isDeleteTempFiles) {
                    if (!FileUtils.deleteDir(file)) {
                        LOG.warn("Failed to delete ImagesRelease file: " + file);
                    }
                }
            }
        }

        LOG.debug("release process done");
    }

    /**
     * helper method that uses the corresponding fieldName mapped in the
     * mapping file to read the variable value from the client and store
     * it to the value that is built from the read variable value and the
     * wsDataType of the wsField under index.
     *
     * @param wsFieldName
     * @param iTVarValue
     * @param context
     * @param wsDocAttributesList
     * @param node
     * @return
     * @throws Exception
     */
    private Object setValueBasedOnDataType(String wsFieldName, String iTVarValue,
            ReleaseContext context, List<Map<String, Object>> wsDocAttributesList,
            INode node) throws Exception {
        if (iTVarValue == null || iTVarValue.isEmpty()) {
            return null;
        }

        Map<String, Object> wsFldAttribs = null;
        String wsdataType = null;

        //get corresponding data type from the read document type
        for (Map<String, Object> m : wsDocAttributesList) {
            // The match on the attribute name is exact and case-sensitive, and the first match
            // wins. An unknown field name aborts the release with a ReleaseException.
            if (m.get("name").equals(wsFieldName)) {
                wsFldAttribs = m;
                break;
            }
        }
        if (wsFldAttribs == null) {
            throw new Exception("Failed to get attributes for " + wsFieldName);
        }
        wsdataType = (String) wsFldAttribs.get("type");

        boolean isWsFldRepeating = false;
        // A missing "repeating" flag means the field is single-valued.
        if (wsFldAttribs.get("repeating") != null) {
            isWsFldRepeating = (Boolean) wsFldAttribs.get("repeating");
        }
        Object objValueHolder = iTVarValue;
        //If the IT value portion is an expression containing (framework) variables
        //evaluate the expression to generate the value from the actual client value
        //if this is a pure value, just maintain it here for handling below
        if (iTVarValue.contains("${")) {
            if (node instanceof IPage) {
                objValueHolder = context.evaluateExpression(iTVarValue, node);
            } else { //this was a RunLevel higher than page, like DOCUMENT or BATCH. Take any page to evaluate the folder name. Any
                //page will do because we're evaluating constants (like batch AppId, etc), not specific page properties
                objValueHolder = context.evaluateExpression(iTVarValue, node.getPages().get(0));
            }
            LOG.debug(wsFieldName + " user provided value: " + objValueHolder);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            // An evaluated Date is formatted with a numeric zone offset such as +0100 and returned
            // at once, so it skips the type conversion below. A repeating field wraps it with
            // csvToList.
            if (objValueHolder instanceof Date && isWsFldRepeating) {
                return DocumentumUtil.csvToList(df.format(objValueHolder));
            } else if (objValueHolder instanceof Date) {
                return (df.format(objValueHolder));
            }
        }

        //we have holder for the user-defined value from IT, of unknown specific type
        if (objValueHolder instanceof String) {
            String evaluatedExpnStr = (String) objValueHolder;

            //for the data type that are primitive (String, integer, boolean), we
            //need to set the holder objValueHolder to the right type
            if (wsdataType.equalsIgnoreCase("string") && isWsFldRepeating) {
                objValueHolder = DocumentumUtil.csvToList(evaluatedExpnStr);
            } else if (wsdataType.equalsIgnoreCase("boolean")) {
                objValueHolder = DocumentumUtil.booleanStringToBooleanObj(evaluatedExpnStr);

            } else if (wsdataType.equalsIgnoreCase("integer")) {
                // Any value that DocumentumUtil.isInteger rejects is sent as 0 rather than failing
                // the release. A double field sends 0 likewise for a value that is not a number.
                evaluatedExpnStr = setIntegerDataType(wsFieldName, evaluatedExpnStr);
                objValueHolder = Integer.valueOf(evaluatedExpnStr);
            } else if (wsdataType.equalsIgnoreCase("double")) {
                try {
                    objValueHolder = Double.valueOf(evaluatedExpnStr);
                } catch (NumberFormatException e) {
                    objValueHolder = Double.valueOf(0);
                }
            } // else, other data types keep the string
        } else if (wsdataType.equalsIgnoreCase("string")) {
            //else, the user value is not a string, we must first convert it to string
            objValueHolder = String.valueOf(objValueHolder);
        }

        //set the string delimiter if applicable
        if (objValueHolder instanceof String) {
            // A repeating field whose type is not converted above, and whose value is still a
            // String, is XML-escaped and then split into a list.
            if (isWsFldRepeating) { //if the app attribute is defined to contain multiple values, then separate the delimited values
                objValueHolder = DocumentumUtil.csvToList(ReleaseUtil.escapeCharForXML((String) objValueHolder));
            } else if (objValueHolder instanceof Date) {
                objValueHolder = ReleaseUtil.escapeCharForXML((String) objValueHolder);
            }
        }
        LOG.debug("DONE setValueBasedOnDataType: wsFieldName: " + wsFieldName
                + ": wsdataType: " + wsdataType
                + " | iTVarValue: " + iTVarValue + ":" + objValueHolder
                + "| Obj type to send: " + objValueHolder.getClass().getName());
        return objValueHolder;
    }


    /**
     * Method get the ImagesRelease output file (or path) previously generated and stored at
     * a particular value in the shared context by Images Release.
     *
     * @param context
     * @return
     * @throws ReleaseException
     */
    private File getImgReleaseFiles(ReleaseContext context) throws ReleaseException {
        //Locate the ImagesRelease output path previously stored in the context from the ImagesRelease destination
        String irPathStr = (String) context.getSharedObject("ImageOutputPath");
        // Requires that a preceding ImagesRelease destination stored its output path in the shared
        // context under "ImageOutputPath".
        if (irPathStr == null) {
            throw new ReleaseException(
                    "ImagesRelease has not run. This Release Destination requires that ImagesRelease runs at the "
                            + "same level PRECEDING it.");
        }
        LOG.debug("Path from ImagesRelease: " + irPathStr);

        File irPath = new File(irPathStr);
        if (!irPath.exists()) {
            throw new ReleaseException("Cannot find ImagesRelease output file " + irPathStr);
        }
        return irPath;
    }

    /**
     * This task may run on a batch, folder or single document.
     * Get the documents as a list so we can easily iterate them.
     *
     * @param context
     * @param irPath
     * @return
     * @throws ReleaseException
     */
    private List<IDocument> getDocumentsFromBatchOrSingleFile(ReleaseContext context, File irPath) throws ReleaseException {
        INode node = context.getReleaseItem();
        List<IDocument> documents;
        // A batch or folder yields its documents. Any other node is cast to IDocument, so a page
        // release item would fail with ClassCastException.
        if ((node instanceof IBatch) || (node instanceof IFolder)) {
            documents = node.getDocuments();
        } else {
            documents = new ArrayList<>(1);
            documents.add((IDocument) node);
        }
        return documents;
    }

    /**
     * Create documents one by one, file by file.
     *
     * @param context
     * @param file
     * @param exportedFolderpath
     * @param doc
     * @param docType
     * @param indexNameValueMap
     * @param facade
     * @throws ReleaseException
     */
    void processDocument(ReleaseContext context, File file, String exportedFolderpath,
            INode doc, String docType, Map<String, Object> indexNameValueMap,
            DocumentumItFacade facade) throws ReleaseException {

        LOG.debug("processDocument start: appId = "
                + docType + "| file =" + file.getName());

        try {
            //if not exist, folder is created inside the specified cabinet.
            RestObject folder = facade.createFolderIfNotExist(exportedFolderpath);

            String scannedFilepath = file.getCanonicalPath();
            createDocument(scannedFilepath, folder, docType, indexNameValueMap, facade);

            LOG.debug("DONE calling WS. Doc scannedFilepath: " + scannedFilepath);
        } catch (Exception ex) {
            throw new ReleaseException("Error during release " + ex.getMessage(), ex);
        }

        LOG.debug("processDocument done");
    }

    private void createDocument(String scannedFilePath, RestObject folder,
            String docType, Map<String, Object> indexNameValueMap,
            DocumentumItFacade facade) throws Exception {

        try {
            //get the file name
            String rootFileName = FileUtils.extractFileName(scannedFilePath);
            //content type in MimeType
            String[] mimeType = facade.getMimeType(rootFileName);
            if (mimeType == null) {
                throw new IllegalArgumentException("Can not find doc extension in MimeTypeMap: " + rootFileName);
            }
            String contentType = mimeType[0];
            String httpContentType = mimeType[1];

            // These two entries overwrite any mapped property with the same name. They stay in the
            // caller's map, so every file of the same node sends them again with values taken from
            // that file.
            indexNameValueMap.put("a_content_type", contentType);
            indexNameValueMap.put("r_object_type", docType);

            // add document
            facade.addDocument(folder, scannedFilePath, httpContentType, indexNameValueMap);

            LOG.info("DONE createDocument ");
        } catch (Exception ex) {
            // Only the text of the cause is carried into this message, and processDocument wraps
            // it once more.
            throw new ReleaseException("Error in creating document: " + ex);
        }
    }


    /**
     * method to sanitize values said to be of integer data types
     *
     * @param wsFieldName
     * @param value
     * @return
     * @throws ReleaseException
     */
    private String setIntegerDataType(String wsFieldName, String value) throws ReleaseException {
        if (!DocumentumUtil.isInteger(value)) {
            value = "0";
        }
        return value;
    }
}
