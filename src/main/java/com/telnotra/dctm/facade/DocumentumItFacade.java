/*
 * Wraps a Documentum REST client, built once in the constructor from a URL, repository and
 * credentials, and forwards calls to it to list cabinets, folders and repositories, to read types
 * and attributes, to resolve or create folder paths, and to upload documents. Every method uses
 * the shared client field, so a facade is usable only after its constructor has returned. Type
 * lookups go through DQL queries built from format strings, while attribute mappings come from the
 * client's type resource. Uploads either go through the client or post a multipart request
 * directly, signed with the username and password stored here.
 */
package com.telnotra.dctm.facade;

import com.emc.documentum.rest.client.sample.client.DCTMRestClient;
import com.emc.documentum.rest.client.sample.client.DCTMRestClientBinding;
import com.emc.documentum.rest.client.sample.client.DCTMRestClientBuilder;
import com.emc.documentum.rest.client.sample.model.Entry;
import com.emc.documentum.rest.client.sample.model.Feed;
import com.emc.documentum.rest.client.sample.model.HomeDocument;
import com.emc.documentum.rest.client.sample.model.LinkRelation;
import com.emc.documentum.rest.client.sample.model.RestObject;
import com.emc.documentum.rest.client.sample.model.RestType;
import com.emc.documentum.rest.client.sample.model.plain.PlainRestObject;
import com.telnotra.dctm.gui.DocumentumDto;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

import scanclient.util.FileUtils;

public class DocumentumItFacade {
	private final static org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(DocumentumItFacade.class);
	/**
	 * Each facade keeps the client built from its own repository and credentials.
	 */
	private DCTMRestClient client;
	private final static String NEWLINE = System.getProperty("line.separator");

	/**
	 * The binding name is upper-cased and passed to the binding enum's valueOf, so it must match
	 * one of that enum's constant names.
	 */
	public final String bindingStr = "JSON";
	
	private String username;	
	private String password;

	public static final int DCTMTYPE_BOOLEAN = 0;
	public static final int DCTMTYPE_INTEGER = 1;
	public static final int DCTMTYPE_STRING = 2;
	public static final int DCTMTYPE_ID = 3;
	public static final int DCTMTYPE_TIME = 4;
	public static final int DCTMTYPE_DOUBLE = 5;

	public DocumentumItFacade(DocumentumDto dds){
		// Both trailing flags are passed as "false", so clients built from a DTO use neither
		// format extensions nor debug output.
		this(dds.getWsUrl(), dds.getRepository(), dds.getUser(), dds.getPassword(), "false", "false");
	}
	
	public DocumentumItFacade(String contextRoot, String repository,
			String username, String password, String useFormatExtension, String debug) {
		DCTMRestClientBinding binding = DCTMRestClientBinding
				.valueOf(bindingStr.toUpperCase());
		// The two string flags become true only for "true" in any letter case; any other text,
		// including null, turns them off.
		DCTMRestClientBuilder builder = new DCTMRestClientBuilder()
				.bind(binding).contextRoot(contextRoot)
				.credentials(username, password).repository(repository)
				.useFormatExtension("true".equalsIgnoreCase(useFormatExtension)).debug("true".equalsIgnoreCase(debug));
		this.username = username;
		this.password = password;
		// A build failure ends the constructor, so no facade is left without a client.
		try {
			client = builder.build();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to build the Documentum REST client", e);
		}
	} 
	
	
	public Feed getCabinets(){
		return client.getCabinets();
	}

	private final String GET_DOCUMENT_TYPES_NEW = "select r_object_id,name from dm_type where super_name = '%s'";

	private final String GET_DOCUMENT_TYPES = "select r_object_id, r_type_name as name from dmi_type_info where any r_supertype = '%s'";
	/**
	 * Returns the types whose supertype list contains the given name, all in one page of up to
	 * 50000 items.
	 */
	public Feed getDocumentTypes(String docSuperName){

		// single quotes are doubled so the value stays inside the DQL string literal
		String sql = String.format(GET_DOCUMENT_TYPES, docSuperName == null ? null : docSuperName.replace("'", "''"));
		return client.dql(sql, "items-per-page", "50000");
	}

	private final String GET_DOCUMENT_ATTRIBUTES = "select * from dmi_dd_attr_info where type_name = '%s' and read_only = 0 and is_searchable = 1 and ignore_immutable = 0";
	private final String GET_DOCUMENT_ATTRIBUTES_NEW = "select attr_name,attr_type from dm_type where name = '%s'";

	/**
	 * Selects the data dictionary attributes of the named type that are writable, searchable and
	 * not ignore_immutable, in one page of up to 50000 rows.
	 */
	public Feed getAllDocumentAttributes(String typeName) {
		// single quotes are doubled so the value stays inside the DQL string literal
		String sql = String.format(GET_DOCUMENT_ATTRIBUTES, typeName == null ? null : typeName.replace("'", "''"));

		return client.dql(sql, "items-per-page", "50000");
	}

	String[] EXCLUDED_ATTRIBUTES = new String[] { "a_effective_date",
			"a_effective_flag", "a_effective_label", "a_expiration_date",
			"a_extended_properties", "a_content_type", "a_full_text",
			"a_link_resolved", "a_link_resolved", "a_publish_formats",
			"a_is_template", "a_content_type", "object_name" };

	List<String> EXCLUDED_ATTRIBUTES_LIST = Arrays.asList(EXCLUDED_ATTRIBUTES);
	
	/**
	 * Logs the type's name, category and parent, plus each property map, before returning the
	 * client's property list unchanged, which may be null.
	 */
	public List<Map<String, Object>> getDocumentAttributes(String typeName) {
		RestType type = client.getType(typeName);
		log.debug(type.getName() +" "+ type.getCategory() +" "+ type.getParent() + (type.getSharedParent()==null?"":type.getSharedParent()));
		if(type.getProperties()!=null){
			for(Map<String, Object> map : type.getProperties()){
				log.debug(map.get("name") + ": " + map);
			}
		}
		return type.getProperties();
	}
	/**
	 * Returns null when the type has no property list, otherwise one mapping per property map, in
	 * the same order.
	 */
	public List<DocumentumUtil.DocumentumTypeMapping> getDocumentAttributesMappings(String type){

		LinkedList<DocumentumUtil.DocumentumTypeMapping> tms = null;
		List<Map<String, Object>> attributesList = getDocumentAttributes(type);
		
		if(attributesList!=null){
			tms = new LinkedList<>();

	        for(Map<String, Object> propertiesMap : attributesList){
	            // A missing name becomes the text "false"; required and repeating default to false
	            // but, when present, must be Boolean values or the cast fails.
	            String    	dctmName       = propertiesMap.get("name")!=null? propertiesMap.get("name").toString() : "false";
	            boolean	dctmRequired   = propertiesMap.get("required")!=null? ((Boolean)propertiesMap.get("required")).booleanValue() : false;
				boolean	dctmRepeating  = propertiesMap.get("repeating")!=null?((Boolean) propertiesMap.get("repeating")).booleanValue() : false;
				// Unlike the other keys, "type" must be present, since its value is dereferenced
				// without a check.
				String  dctmDatatype   = propertiesMap.get("type").toString();

				tms.add(new DocumentumUtil.DocumentumTypeMapping( dctmName,
											 	   dctmRequired,
											       dctmRepeating,
												   dctmDatatype,
											       ""
											      )
					    );
	        }		
			
		}
		
		
		return tms;
	}

	/**
	 * With an empty path the cabinet's own documents link is returned; otherwise each path segment
	 * is resolved under the previous folder, creating missing ones, and the last folder's
	 * documents link is returned.
	 */
	public String getDocumentUrl(String cabinetName, String folderPath){
		RestObject restObj = client.getCabinet(cabinetName);		
		if(StringUtils.isEmpty(folderPath)){
			return restObj.getHref(LinkRelation.DOCUMENTS);
		}else{
			// For "/A/B" the split yields "", "A" and "B"; the empty first segment is skipped, so
			// A is resolved in the cabinet and B inside A.
			String[] fldrName = folderPath.split("/");
			//loop all fldrName
			
			String perFolder = null;
			String folderContentSrc = null;
			for(int i=0; i < fldrName.length; i++){
				perFolder = fldrName[i];
				if(StringUtils.isEmpty(perFolder)){
					continue; // a leading or doubled slash names no folder
				}
				folderContentSrc = getFolderPerName(restObj, perFolder);
				restObj = client.getFolder(folderContentSrc);
				
			}
			return getDocumentHrefByFolderRestObj(restObj);
		}
	}
	
	
	public Feed getFolders(String cabinetName){
		RestObject restObj = client.getCabinet(cabinetName);
		Feed folders = client.getFolders(restObj);
		for (Entry e : folders.getEntries()) {
			log.debug(e.getTitle() + " -> " + e.getContentSrc());
		}
		return folders;
		
	}
	public HomeDocument getHome(){
		return client.getHomeDocument();
		
	}
	public HttpHeaders getHeaders(){
		return client.getHeaders();
		
	}
	public HttpStatus getStatus(){
		return client.getStatus();
		
	}
	public Feed getRepositories(){
		return client.getRepositories();
	}
	/**
	 * Matches folder titles case-insensitively and keeps the last match's content source; with no
	 * match it creates the folder under restObj and returns the new folder's self link instead.
	 */
	private String getFolderPerName(RestObject restObj, String perFolder) {
		Feed folders = client.getFolders(restObj);
		boolean isFolderFound = false;
		String folderSrcOut = null;
		for (Entry e : folders.getEntries()) {
			log.debug(e.getTitle() + " -> " + e.getContentSrc());
			if(perFolder.equalsIgnoreCase(e.getTitle())){
				log.debug("folderName: " + perFolder + " | ");
				isFolderFound = true;
				folderSrcOut = e.getContentSrc();
				log.info("folderSrcOut: " + folderSrcOut);
			}
		}

		if (!isFolderFound) {
			log.warn("Folder not found: " + perFolder);
			RestObject newFolder = new PlainRestObject("object_name", perFolder);
			RestObject createdFolder = client.createFolder(restObj, newFolder);
			folderSrcOut = createdFolder.getHref(LinkRelation.SELF);
			log.info("createdFolder: " + folderSrcOut);
		}
		return folderSrcOut;
	}
	
	/**
	 * <b>Walks the given path from its cabinet down, creating each missing folder.</b>
	 * @param wsFolderPath
	 * @return
	 */
	public RestObject createFolderIfNotExist(String wsFolderPath){
		log.debug("createFolderIfNotExist: wsFolderPath = "+wsFolderPath);
		
		// The path must start with a slash: "/Cab/F1" splits into "", "Cab" and "F1", so index 1
		// is the cabinet and every later segment is a folder under it.
		String[] folderNames = wsFolderPath.split("/");
		
		StringBuilder reJoinFolderName = new StringBuilder();
		RestObject folder=null;
		RestObject parentFolder=null;
		for(int i=0; i<folderNames.length; i++){
			String folderName = folderNames[i];
			if(!DocumentumUtil.isBlankorNull(folderName)){
				if (i == 1) { // first layer folder by cabinet = folderNames[1]
					reJoinFolderName.append("/").append(folderName);
					parentFolder = client.getCabinet(folderName);
					// A missing cabinet ends the walk early with null, and no folders are created.
					if(parentFolder==null){
						log.error("Cabinet name does not exists: "+folderName);
						return parentFolder;
					}
				} else {
					
					String[] params = new String[2];
					params[0] = "filter";
					// The folder name is put between double quotes without escaping, so a name
					// containing a double quote changes the filter expression.
					params[1] = "object_name = \""+folderName+"\"";
					
					Feed subFolders = client.getFolders(parentFolder, params);
	
					//if folderName already exits, do not create new one 
					List<Entry> entries = subFolders.getEntries();
					String folderUri = null;
					// An existing folder is reused only when exactly one child matches; zero
					// matches, or two and more, lead to creating a new folder.
					if(entries != null && entries.size() == 1){
						folderUri = entries.get(0).getId();
						folder = client.getFolder(folderUri);
					}else{
						RestObject newFolder = new PlainRestObject("object_name", folderName);
						folder = client.createFolder(parentFolder, newFolder);
					}
					// Each resolved or created folder becomes the parent for the next segment, and
					// the last one is returned.
					parentFolder = folder;
					reJoinFolderName.append("/").append(folderName);
				}
			}
		}
		return parentFolder;
	}
	
	
	
	/**
	 * Reads the documents link of the given folder and also prints it to standard output.
	 */
	private String getDocumentHrefByFolderRestObj(RestObject restObj){
		log.info("getDocumentHrefByFolderUrl: ");
		String url = restObj.getHref(LinkRelation.DOCUMENTS);
		System.out.println("url " + url); 
		return url;
	}
	
	
	/**
	 * Looks the file extension up in the shared MIME map; unknown extensions throw, and each
	 * mapped array is read at indexes 0 and 1, so it needs at least two entries.
	 */
	public String[] getMimeType(String docName){
		String ext = FileUtils.extractFileExtension(docName);
		String [] mimeType=DocumentumUtil.mimeMap.get(ext);
		if(mimeType == null){
			throw new IllegalArgumentException("Can not find doc extension in MimeTypeMap: "+docName);
		}	
		log.debug(docName + " mimeType "+mimeType[0]+"|"+mimeType[1]);
		return mimeType;
	}

	public void addDocument(RestObject parentFolder, String scannedFilePath, 
				String contentType, Map<String, Object> properties) throws Exception {
		byte[] documentBytes = null;
		try{
			// The whole file is read into memory before the upload.
			documentBytes = FileUtils.readBytesFromFile(scannedFilePath);
		}catch (Exception e){
			// A read failure is rethrown as a plain Exception carrying only the original message.
			throw new Exception("Failed to read file: " + e.getMessage());
		}
		RestObject newObjectWithContent = new PlainRestObject();
		// The given properties are copied into a fresh object, so the caller's map itself is not
		// passed to the client.
		newObjectWithContent.getProperties().putAll(properties);
		client.createDocument(parentFolder, newObjectWithContent, documentBytes, contentType);
	}
	
	/**
	 * <b>Posts the document as a multipart request with HttpClient.</b>
	 * @param documentUrl
	 * @param filePath
	 * @param properties
	 * @param httpContentType
	 * @throws Exception
	 */
	public void addDocumentOLD(String documentUrl, String filePath, String properties, String httpContentType) throws Exception{
		log.info("addDocument: "+documentUrl + "| "+properties + "| " + filePath);

		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
		    
		    // The "object" part carries the properties JSON in the Documentum media type with
		    // UTF-8, and the "content" part carries the file with the caller's content type.
		    ContentType cntType = ContentType.create("application/vnd.emc.documentum+json", Consts.UTF_8);
		    StringBody obj_properties = new StringBody(properties, cntType);

		    FileBody content = new FileBody(new File(filePath), httpContentType);

		    HttpEntity reqEntity = MultipartEntityBuilder.create()
		            .addPart("object", obj_properties)
		            .addPart("content", content)
		            .build();
		    System.out.println("url " + documentUrl); 
		    HttpPost httppost = new HttpPost(documentUrl);
		    
		    httppost.setHeader("Accept", "application/vnd.emc.documentum+json");
		    // Basic authentication: the stored "username:password" text is encoded in Base64 and
		    // prefixed with "Basic ".
		    httppost.setHeader("Authorization", "Basic "+Base64.encodeBase64String((username + ":" + password).getBytes()));

		    httppost.setEntity(reqEntity);

		    System.out.println("executing request " + httppost.getRequestLine());
		    CloseableHttpResponse response = httpclient.execute(httppost);

		    int statusCode = response.getStatusLine().getStatusCode();

		    // Only status 201 counts as success and prints the Location header; any other status
		    // prints the response body, and neither case throws.
		    if (statusCode == HttpStatus.CREATED.value()){
		        String location = response.getFirstHeader("Location").getValue();
		        System.out.println("Document object has been created, it could be found on url:" + location);
		    } else {
		        InputStream responseBody = response.getEntity().getContent();
		        String responseContent = DocumentumUtil.readStringFrom(responseBody);
		        System.out.println("Document object creation error:" + responseContent);
		    }


		} finally {
		    // The HTTP client is closed on every path, including when building or executing the
		    // request throws.
		    httpclient.close();
		}
	}


	
}
