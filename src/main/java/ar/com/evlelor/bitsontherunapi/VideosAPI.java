/*
 * Video create, delete and show over BotRAPI's signed GET calls. Each method checks the response's
 * status element and passes any non-ok status to handleErrorAndThrowException. create sends the
 * non-null metadata and stores the key attribute of the returned video element on the DTO. It then
 * posts the local file to the protocol, address, path and token given in that same create
 * response, and records the size the upload reports. show maps the first video element into a
 * VideoDTO.
 */
package ar.com.evlelor.bitsontherunapi;

import ar.com.evlelor.bitsontherunapi.dto.VideoDTO;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VideosAPI extends BotRAPI {

	public static void main(String[] args) {
		// Needs the properties resource on the classpath. Any failure, including an error status,
		// is printed rather than propagated.
		try {
			VideosAPI api = new VideosAPI();
			VideoDTO video = api.show("holá que tñl");
			System.out.println(video.getKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Creates a video
	 */
	public String create(VideoDTO video) throws Exception {

		Document response = getXmlDocumentFromString(call(getConfiguration().getProperty("api.videos.create.apiCall"), videoToArgs(video)));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {
			// The key must be set before the upload, because getUploadVideoArgs sends
			// video.getKey() as "key".
			video.setKey(getNodeAttributeText(response, "video", "key"));
			// Every ok create is followed by an upload. An upload failure throws rather than
			// changing the returned status.
			upload(response, video);
			return status;
		} else {
			return handleErrorAndThrowException("Create Video", status, response);
		}
	}

	/*
	 * Deletes the given video
	 */
	public String delete(String key) throws Exception {

		Map<String, String> args = new HashMap<String, String>();
		args.put("video_key", key);

		Document response = getXmlDocumentFromString(call(getConfiguration().getProperty("api.videos.delete.apiCall"), args));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {
			return status;
		} else {
			// Returns only by throwing; the return keyword just fits the String signature.
			return handleErrorAndThrowException("Delete Video", status, response);
		}
	}

	/*
	 * Gets the given video
	 */
	public VideoDTO show(String key) throws Exception {

		Map<String, String> args = new HashMap<String, String>();
		args.put("video_key", key);

		Document response = getXmlDocumentFromString(call(getConfiguration().getProperty("api.videos.show.apiCall"), args));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {

			// getNode picks the first element named video in document order.
			return xmlToVideo(getNode(response, "video"));

		} else {
			handleErrorAndThrowException("Show Video", status, response);
			// Never reached, since the handler always throws.
			return null;
		}
	}

	/*
	 * Private
	 */

	/*
	 * Uploads the video file
	 */
	private String upload(Document createResponse, VideoDTO video) throws Exception {

		Document response = getXmlDocumentFromString(upload(getUploadVideoUrl(createResponse), getUploadVideoArgs(createResponse, video), video.getLocalFile()));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {
			// The size text is handed to VideoDTO for conversion. A response without a size
			// element passes null.
			video.setSizeFromString(getNodeText(response, "size"));
			return status;
		} else {
			handleErrorAndThrowException("Upload Video", status, response);
			return null;
		}
	}

	// Convert xml response to video object
	private VideoDTO xmlToVideo(Node xml) throws Exception {
		VideoDTO video = new VideoDTO();

		// date, duration and views arrive as text and are converted by the DTO's FromString
		// setters. The other fields are copied as text and are null when their element is absent.
		video.setKey(getNodeAttributeText(xml, "key"));
		video.setAuthor(getNodeText(xml, "author"));
		video.setCustom(getNodeText(xml, "custom"));
		video.setDateFromString(getNodeText(xml, "date"));
		video.setDescription(getNodeText(xml, "description"));
		video.setDurationFromString(getNodeText(xml, "duration"));
		video.setLink(getNodeText(xml, "link"));
		video.setStatus(getNodeText(xml, "status"));
		video.setTags(getNodeText(xml, "tags"));
		video.setTitle(getNodeText(xml, "title"));
		video.setViewsFromString(getNodeText(xml, "views"));

		return video;
	}

	// Returns the args for uploading the video
	private Map<String, String> getUploadVideoArgs(Document response, VideoDTO video) throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		// The same parameters as a thumbnail upload: the key set by create, the token from the
		// create response and the configured format.
		args.put("key", video.getKey());
		args.put("token", getNodeText(response, "token"));
		args.put("api_format", getConfiguration().getProperty("api.format"));
		return args;
	}

	// Returns the url for uploading the video
	private String getUploadVideoUrl(Document response) throws Exception {
		String scheme = getNodeText(response, "protocol");
		String address = getNodeText(response, "address");
		String path = getNodeText(response, "path");
		// Built like the thumbnail upload URL, so the path must start with a slash.
		return scheme + "://" + address + path;
	}

	// Returns the args map for the given video
	private Map<String, String> videoToArgs(VideoDTO video) {
		Map<String, String> args = new HashMap<String, String>();

		// Only non-null fields are sent, so an absent field is omitted rather than sent empty.
		if (video.getTitle() != null) {
			args.put("title", video.getTitle());
		}
		if (video.getAuthor() != null) {
			args.put("author", video.getAuthor());
		}
		if (video.getTags() != null) {
			args.put("tags", video.getTags());
		}
		if (video.getDescription() != null) {
			args.put("description", video.getDescription());
		}
		if (video.getLink() != null) {
			args.put("link", video.getLink());
		}
		if (video.getDate() != null) {
			// The date is sent as whole seconds since the epoch, so 1500 ms becomes "1" and the
			// millisecond remainder is dropped.
			args.put("date", String.valueOf(video.getDate().getTime() / 1000));
		}

		return args;
	}

}
