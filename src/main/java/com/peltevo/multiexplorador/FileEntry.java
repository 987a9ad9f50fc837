/*
 * Holds one directory listing row, with every attribute kept as text, including size and date.
 * Code in this document treats a type that starts with "d" as a directory and parses the size with
 * Long.valueOf, so callers must fill both fields in that form.
 */
package com.peltevo.multiexplorador;

class FileEntry {
	private String type;
	private String date;
	private String permissions;
	private String size;
	private String owner;
	private String path;
	private String name;
	private String link;
	private String group;
	
	/**
	 * link starts as null and stays null until setLink is called; the other fields are also null
	 * until their setters run.
	 */
	public FileEntry() {
		this.link = null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
}
