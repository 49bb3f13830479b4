package ar.com.evlelor.bitsontherunapi.dto;

import java.io.Serializable;
import java.util.Date;

public class VideoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private String title;

	private String author;

	private String tags;

	private String description;

	private String link;

	private String custom;

	private String status;

	private String localFile;

	private Date date;

	/**
	 * Boxed types, so a value the answer leaves out stays null.
	 */
	private Double duration;

	private Integer views;

	private Long size;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The date comes as Unix seconds, the unit the create call sends.
	 */
	public void setDateFromString(String date) {
		this.date = (date != null) ? new Date(Long.parseLong(date.trim()) * 1000) : null;
	}

	public Double getDuration() {
		return duration;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public void setDurationFromString(String duration) {
		this.duration = (duration != null) ? Double.valueOf(duration.trim()) : null;
	}

	public Integer getViews() {
		return views;
	}

	public void setViews(Integer views) {
		this.views = views;
	}

	public void setViewsFromString(String views) {
		this.views = (views != null) ? Integer.valueOf(views.trim()) : null;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setSizeFromString(String size) {
		this.size = (size != null) ? Long.valueOf(size.trim()) : null;
	}

}
