/*
 * Serializable holder for one thumbnail of a video, carrying its video key, a position, a
 * free-text status, a local file path and an error message, with checks that test the status.
 */
package ar.com.evlelor.bitsontherunapi.dto;

import java.io.Serializable;

public class ThumbnailDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String videoKey;
	
	private Double position;
	
	/**
	 * Only four values are recognised by the checks below, in any letter case; any other value,
	 * null included, makes all four return false.
	 */
	private String status;
	
	private String localFile;
	
	private String errorMessage;

	public String getVideoKey() {
		return videoKey;
	}

	public void setVideoKey(String videoKey) {
		this.videoKey = videoKey;
	}

	public Double getPosition() {
		return position;
	}

	public void setPosition(Double position) {
		this.position = position;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * The literal is the receiver of equalsIgnoreCase, so a null status yields false rather than
	 * throwing.
	 */
	public boolean isNotBuild() {
		return ("not build").equalsIgnoreCase(this.getStatus());
	}
	
	public boolean isReady() {
		return ("ready").equalsIgnoreCase(this.getStatus());
	}
	
	public boolean isFailed() {
		return ("failed").equalsIgnoreCase(this.getStatus());
	}
	
	public boolean isProcessing() {
		return ("processing").equalsIgnoreCase(this.getStatus());
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
}
