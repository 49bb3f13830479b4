/*
 * Thumbnail operations built on BotRAPI's signed calls. update sends the video key and an optional
 * position. When the answer is ok, no position was given and a local file is set, update takes the
 * thumbnail key, upload protocol, address, path and token from that same response and posts the
 * file there, so the upload depends on the update response. show reads one thumbnail's key, status
 * and message into a ThumbnailDTO. Every non-ok status is passed to handleErrorAndThrowException,
 * which throws.
 */
package ar.com.evlelor.bitsontherunapi;

import ar.com.evlelor.bitsontherunapi.dto.ThumbnailDTO;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ThumbnailsAPI extends BotRAPI {

	/*
	 * Updates the thumbnail of a video
	 */
	public String update(ThumbnailDTO thumbnail) throws Exception {

		Document response = getXmlDocumentFromString(call(getConfiguration().getProperty("api.thumbnails.update.apiCall"), thumbnailToArgs(thumbnail)));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {

			// Upload thumbnail?
			if (thumbnail.getPosition() == null && thumbnail.getLocalFile() != null) {
				// Overwrites the DTO's video key with the key attribute of the first thumbnail
				// element. getUploadThumbnailArgs sends this value as "key", so this must run
				// before the upload.
				thumbnail.setVideoKey(getNodeAttributeText(response, "thumbnail", "key"));
				upload(response, thumbnail);
			}

			// Returns the update's status. A failed upload does not reach here, because it throws
			// instead.
			return status;
		} else {
			return handleErrorAndThrowException("Update Thumbnail", status, response);
		}
	}

	/*
	 * Gets the thumbnail for the given video
	 */
	public ThumbnailDTO show(String videoKey) throws Exception {

		Map<String, String> args = new HashMap<String, String>();
		args.put("video_key", videoKey);

		Document response = getXmlDocumentFromString(call(getConfiguration().getProperty("api.thumbnails.show.apiCall"), args));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {

			return xmlToThumbnail(getNode(response, "thumbnail"));

		} else {
			handleErrorAndThrowException("Show Thumbnail", status, response);
			// Never reached, since the handler always throws; it only satisfies the return type.
			return null;
		}
	}

	/*
	 * Private
	 */

	// Convert xml response to thumbnail object
	private ThumbnailDTO xmlToThumbnail(Node xml) throws Exception {
		ThumbnailDTO thumbnail = new ThumbnailDTO();

		// The key comes from the thumbnail element's own attribute, while status and message are
		// its first descendants with those names.
		thumbnail.setVideoKey(getNodeAttributeText(xml, "key"));
		thumbnail.setStatus(getNodeText(xml, "status"));
		thumbnail.setErrorMessage(getNodeText(xml, "message"));

		return thumbnail;
	}

	/*
	 * Uploads the thumbnail file
	 */
	private String upload(Document updateResponse, ThumbnailDTO thumbnail) throws Exception {

		Document response = getXmlDocumentFromString(upload(getUploadThumbnailUrl(updateResponse), getUploadThumbnailArgs(updateResponse, thumbnail),
				thumbnail.getLocalFile()));
		String status = getNodeText(response, "status");

		if ("ok".equalsIgnoreCase(status)) {
			return status;
		} else {
			handleErrorAndThrowException("Upload Thumbnail", status, response);
			return null;
		}
	}

	// Returns the args map from thumbnail object
	private Map<String, String> thumbnailToArgs(ThumbnailDTO thumbnail) {
		Map<String, String> args = new HashMap<String, String>();

		if (thumbnail.getVideoKey() != null) {
			args.put("video_key", thumbnail.getVideoKey());
		}
		// Null fields are left out of the request. Position is sent as its String.valueOf text.
		if (thumbnail.getPosition() != null) {
			args.put("position", String.valueOf(thumbnail.getPosition()));
		}

		return args;
	}

	// Returns the args for uploading the thumbnail
	private Map<String, String> getUploadThumbnailArgs(Document response, ThumbnailDTO thumbnail) throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		args.put("key", thumbnail.getVideoKey());
		args.put("token", getNodeText(response, "token"));
		args.put("api_format", getConfiguration().getProperty("api.format"));
		return args;
	}

	// Returns the url for uploading the thumbnail
	private String getUploadThumbnailUrl(Document response) throws Exception {
		String scheme = getNodeText(response, "protocol");
		String address = getNodeText(response, "address");
		String path = getNodeText(response, "path");
		// Only "://" is put between scheme and address, and nothing before path, so the path must
		// bring its own leading slash.
		return scheme + "://" + address + path;
	}

}
