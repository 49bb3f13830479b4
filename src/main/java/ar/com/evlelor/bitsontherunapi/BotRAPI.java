/*
 * Client base for a remote HTTP API that answers in XML. Subclasses send signed GET requests
 * through call() and multipart file POSTs through upload(), then parse the returned text with
 * getXmlDocumentFromString and read values with getNode, getNodeText and getNodeAttributeText.
 * call() builds the URL from api.url, the call path and a query string. buildQueryString extends
 * that query string with key, format, timestamp, nonce and a SHA-1 signature over the sorted
 * parameters plus api.secret. All settings come from one properties resource that is loaded lazily
 * and cached in a static field shared by every instance.
 */
package ar.com.evlelor.bitsontherunapi;

import ar.com.evlelor.bitsontherunapi.exception.ExceptionFactory;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class BotRAPI {
	
	protected static final Logger LOG = Logger.getLogger(BotRAPI.class);

	/**
	 * Cached configuration, shared by all subclasses. It stays null until a load succeeds, so a
	 * failed load is tried again on the next getConfiguration call.
	 */
	private static Properties CONFIGURATION = null;
	/**
	 * The leading slash makes Class.getResourceAsStream look at the classpath root rather than
	 * beside this package.
	 */
	private static final String CONFIG_FILE = "/bitsontherun.properties";

	/*
	 * Make a call to API url via GET
	 */
	protected String call(String apiCall, Map<String, String> args) throws Exception {

		if (getConfiguration() == null) {
			LOG.error("getConfiguration() file [" + CONFIG_FILE + "] not found in CLASSPATH");
			throw new Exception("getConfiguration() file [" + CONFIG_FILE + "] not found in CLASSPATH");
		}

		HttpClient client = null;
		HttpMethod method = null;

		try {
			client = new HttpClient();

			String url = buildCallUrl(apiCall, args);

			if (LOG.isDebugEnabled()) {
				LOG.debug("About to execute [" + url + "]");
			}

			method = new GetMethod(url);

			// The HTTP status is only logged, never checked. Whatever body comes back is returned,
			// and callers decide success from the XML status element.
			int status = client.executeMethod(method);

			if (LOG.isDebugEnabled()) {
				LOG.debug("HTTP response status [" + status + "]");
			}

			// The body is always decoded as UTF-8, whatever charset the response declares.
			String response = new String(method.getResponseBody(), "UTF-8");

			if (LOG.isDebugEnabled()) {
				LOG.debug("HTTP response [" + response + "]");
			}

			return response;
		} catch (Exception ex) {
			LOG.error("Could not execute API call [" + apiCall + "] with args [" + args + "]: " + ex.getMessage(), ex);
			throw ex;
		} finally {
			if (method != null) {
				// Running this in finally releases the connection even when reading the body
				// fails. On success the body has already been copied into a String.
				method.releaseConnection();
			}
		}

	}

	/*
	 * Uploads the given file to the specified URL
	 */
	protected String upload(String url, Map<String, String> args, String fileToUpload) throws Exception {
		HttpClient client = null;
		PostMethod method = null;
		File file = new File(fileToUpload);

		try {
			// Only the given args are sent. No api_key, timestamp, nonce or signature is added,
			// because buildQueryString is not used here.
			url = url + "?" + mapToQueryString(args);

			client = new HttpClient();

			method = new PostMethod(url);

			// The file goes as a single multipart part named "file".
			Part[] parts = { new FilePart("file", file) };

			method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));

			if (LOG.isDebugEnabled()) {
				LOG.debug("About to upload file [" + fileToUpload + "] to [" + url + "]");
			}

			int status = client.executeMethod(method);

			if (LOG.isDebugEnabled()) {
				LOG.debug("HTTP response status [" + status + "]");
			}

			String response = new String(method.getResponseBody(), "UTF-8");

			if (LOG.isDebugEnabled()) {
				LOG.debug("HTTP response [" + response + "]");
			}

			return response;
		} catch (Exception ex) {
			LOG.error("Could not upload file [" + fileToUpload + "] with args [" + args + "] to url [" + url + "]: " + ex.getMessage(), ex);
			throw ex;
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/*
	 * Private
	 */

	// Build the URL for the specified call using the given parameters
	private String buildCallUrl(String apiCall, Map<String, String> args) throws Exception {
		StringBuffer url = new StringBuffer();
		// api.url and the call path are joined with no separator, so one of them must supply the
		// slash.
		url.append(getConfiguration().getProperty("api.url"));
		url.append(apiCall);
		url.append("?");
		url.append(buildQueryString(args));
		return url.toString();
	}

	// Build the query string
	@SuppressWarnings("unchecked")
	private String buildQueryString(Map<String, String> args) throws Exception {

		// Map for querystring
		Map queryString = new HashMap<String, String>();

		// Loop through given arguments
		boolean replace = isReplaceExtendedCharacters();
		// Caller args are copied into a new map, so the api_ entries added below never touch the
		// caller's map. When replacement is on, values lose their accents before both signing and
		// URL encoding.
		for (String anArg : args.keySet()) {
			if (replace) {
				queryString.put(anArg, replaceExtendedCharacters(args.get(anArg)));
			} else {
				queryString.put(anArg, args.get(anArg));
			}
		}

		// Populate additional parameters
		queryString.put("api_key", getConfiguration().getProperty("api.key"));
		queryString.put("api_format", getConfiguration().getProperty("api.format"));
		// Whole seconds since the epoch. For example, 1234567 ms becomes "1234".
		queryString.put("api_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		queryString.put("api_nonce", getNonce());

		// The signature is computed before api_signature is put, so it covers every other
		// parameter but not itself. A caller arg that uses one of these api_ names is overwritten
		// before signing.
		queryString.put("api_signature", getSignature(queryString));

		// URL order follows HashMap iteration and need not match the sorted order used for the
		// signature.
		return mapToQueryString(queryString);
	}

	private String replaceExtendedCharacters(String text) {
		if (text != null) {
			// Each replaceAll pattern is one literal letter, so "Ñandú" becomes "Nandu". Accented
			// letters not listed, such as ü, pass through unchanged.
			return text.replaceAll("á", "a").replaceAll("é", "e").replaceAll("í", "i").replaceAll("ó", "o").replaceAll("ú", "u").replaceAll("ñ", "n")
					.replaceAll("Á", "A").replaceAll("É", "E").replaceAll("Í", "I").replaceAll("Ó", "O").replaceAll("Ú", "U").replaceAll("Ñ", "N");
		} else {
			return null;
		}
	}

	/*
	 * Encodes the given argument in UTF-8, then converts plus signs to spaces and %7E back to tilde (~)
	 */
	private String utf8EncodeForSignature(String arg) {
		try {
			// A null value signs as empty. URLEncoder writes a space as "+" and "~" as "%7E", and
			// the two replacements undo both: "a b~" encodes to "a+b%7E" and ends as "a b~". A
			// literal plus was already encoded as %2B, so it is not affected.
			String encoded = (arg != null) ? URLEncoder.encode(arg, "UTF-8") : ("");
			encoded = encoded.replaceAll("\\+", " ");
			encoded = encoded.replaceAll("%7E", "~");
			return encoded;
		} catch (Exception ex) {
			LOG.error("Could not encode [" + arg + "] for Signature: " + ex.getMessage(), ex);
			return arg;
		}
	}

	/*
	 * Encode the given argument
	 */
	private String utf8EncodeForUrl(String arg) {
		try {
			// Unlike the signature form, spaces stay as "+" and "~" stays as "%7E" here, and null
			// stays null instead of becoming empty.
			return (arg != null) ? URLEncoder.encode(arg, "UTF-8") : (null);
		} catch (Exception ex) {
			LOG.error("Could not encode [" + arg + "] for URL: " + ex.getMessage(), ex);
			return arg;
		}
	}

	// Returns the authentication signature
	private String getSignature(Map<String, String> queryString) throws Exception {

		List<String> sortedArgs = new ArrayList<String>(queryString.keySet());

		// String.compareTo is case-sensitive, so uppercase keys sort before lowercase ones.
		Collections.sort(sortedArgs);

		StringBuffer qs = new StringBuffer();

		// Build query string from sorted args
		for (Iterator<String> it = sortedArgs.iterator(); it.hasNext();) {
			String anArg = it.next();
			// For example, {video_key=ab c, api_format=xml} yields "api_format=xml&video_key=ab c"
			// before the secret is appended.
			qs.append(anArg + "=" + utf8EncodeForSignature(queryString.get(anArg)));
			if (it.hasNext()) {
				qs.append("&");
			}
		}

		// And finally append the secret key
		qs.append(getConfiguration().getProperty("api.secret"));
		return HashUtils.SHA1(qs.toString());
	}

	// Returns the query string from the given map
	private String mapToQueryString(Map<String, String> queryString) {

		StringBuffer qs = new StringBuffer();

		// Build query string from args
		for (Iterator<String> it = queryString.keySet().iterator(); it.hasNext();) {
			String anArg = it.next();
			qs.append(anArg + "=" + utf8EncodeForUrl(queryString.get(anArg)));
			if (it.hasNext()) {
				qs.append("&");
			}
		}

		return qs.toString();
	}

	// Returns a random nonce
	private String getNonce() {
		NumberFormat formatter = new DecimalFormat("00000000");
		// Eight digits, zero-padded. nextInt(100000000) gives 0 to 99999999, so 42 becomes
		// "00000042". A new Random is created on each call.
		return formatter.format(new Random().nextInt(100000000));
	}

	/*
	 * Gets the configuration values from configuration file
	 */
	protected static synchronized Properties getConfiguration() throws Exception {

		// The method is synchronized on the class, so concurrent first calls load the resource
		// only once. After that, every caller gets the same Properties object.
		if (CONFIGURATION == null) {
			InputStream in = null;

			try {
				in = BotRAPI.class.getResourceAsStream(CONFIG_FILE);
				Properties configuration = new Properties();
				// A missing resource becomes an exception, which the catch logs and rethrows,
				// leaving CONFIGURATION null.
				if (in == null) {
					throw new Exception("File [" + CONFIG_FILE + "] not found in CLASSPATH");
				}
				configuration.load(in);
				CONFIGURATION = configuration;
			} catch (Exception ex) {
				LOG.error("Could not load getConfiguration() from file [" + CONFIG_FILE + "]: " + ex.getMessage(), ex);
				throw ex;
			} finally {
				if (in != null) {
					in.close();
					in = null;
				}
			}
		}

		return CONFIGURATION;
	}

	/*
	 * Converts the given string into xml document
	 */
	protected Document getXmlDocumentFromString(String xml) throws Exception {

		if (LOG.isDebugEnabled()) {
			LOG.debug("XML to document [" + xml + "]");
		}

		// Do not resolve external entities
		XmlOptions options = new XmlOptions();
		// Every external entity or DTD reference resolves to empty input instead of being read.
		options.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});

		XmlObject xmlObject = XmlObject.Factory.parse(xml, options);
		// XmlBeans returns its own DOM nodes. The root is copied below into a new JAXP Document so
		// callers get a plain org.w3c.dom tree.
		Document xmlDocument = (Document) xmlObject.getDomNode();

		// Create new document
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document domDocument = builder.newDocument();

		// Import Node. This converts a node from one Document to this Document.
		Element newRoot = (Element) domDocument.importNode(xmlDocument.getDocumentElement(), true);

		// Add root element
		domDocument.appendChild(newRoot);

		return domDocument;
	}

	// Return the specified node. First found.
	protected Node getNode(Node node, String nodeName) throws Exception {

		// The search is depth-first, pre-order and case-insensitive. The node itself is tested
		// first, then each child subtree in document order, and the first match wins. Starting
		// from a Document, whose name is "#document", the search effectively begins at the root
		// element.
		if (nodeName == null) {
			return null;
		}

		if (node != null && nodeName.equalsIgnoreCase(node.getNodeName())) {
			return node;
		}

		if (node != null && node.getChildNodes() != null && node.getChildNodes().getLength() > 0) {

			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				Node n = getNode(node.getChildNodes().item(i), nodeName);
				if (n != null) {
					return n;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	// Returns the text of the specified node
	protected String getNodeText(Node node, String nodeName) throws Exception {
		Node childNode = getNode(node, nodeName);
		// getTextContent joins the text of all descendants, so a matched element that has child
		// elements returns their text concatenated.
		return (childNode != null) ? childNode.getTextContent() : null;
	}

	// Returns the text of the specified node and attribute
	protected String getNodeAttributeText(Node node, String nodeName, String attributeName) throws Exception {
		Node childNode = getNode(node, nodeName);
		// When no element matches, childNode is null and the two-argument overload returns null.
		return getNodeAttributeText(childNode, attributeName);
	}

	// Returns the text of the specified attribute
	protected String getNodeAttributeText(Node node, String attributeName) throws Exception {

		// Only elements have an attribute map. For other node kinds getAttributes returns null,
		// and so does this method.
		if (node != null && node.getAttributes() != null) {
			Node attribute = node.getAttributes().getNamedItem(attributeName);
			return (attribute != null) ? attribute.getTextContent() : null;
		} else {
			return null;
		}
	}

	// Handles error and throws an exception
	protected String handleErrorAndThrowException(String action, String status, Node response) throws Exception {

		// This method always throws. Its String return type only lets callers write return
		// handleErrorAndThrowException(...). For "error", code, title and message are the first
		// such elements anywhere under response. For example, code C, title T and message M give
		// "[C] -> Show Video: T: [M]", and ExceptionFactory picks the exception from the code.
		if ("error".equalsIgnoreCase(status)) {

			String code = getNodeText(response, "code");
			String title = getNodeText(response, "title");
			String message = getNodeText(response, "message");

			String errorMsg = "[" + code + "] -> " + action + ": " + title + ": [" + message + "]";
			LOG.error(errorMsg);

			throw ExceptionFactory.createException(code, errorMsg);
		} else {
			// Any other status, including a missing one (null), gives a plain Exception that names
			// the action.
			LOG.error(action + " failed with status [" + status + "]");
			throw new Exception(action + " failed with status [" + status + "]");
		}

	}

	// Returns if extended characters should be replaced
	private boolean isReplaceExtendedCharacters() {
		try {
			String flag = getConfiguration().getProperty("api.replace.extended");
			// Only "yes", in any case, turns replacement on. A missing property gives false.
			return "yes".equalsIgnoreCase(flag);
		} catch (Exception ex) {
			LOG.error("Could not retrieve replace extended characters flag: " + ex.getMessage(), ex);
			// A configuration failure is logged and treated as replacement off.
			return false;
		}
	}

}
