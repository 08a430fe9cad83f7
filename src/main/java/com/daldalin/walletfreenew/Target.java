/*
 * Holds one card or template: its text attributes, a favorite flag, its field list together with
 * the fieldsContent text, and three pictures. The field list, fieldsContent and pictures are
 * package-visible, so other code in the package reads and sets them directly. freeFieldList and
 * freeResources set those references back to null.
 */
package com.daldalin.walletfreenew;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A card, or a template (targetsDef), with its fields and pictures.
 */
public class Target {
	/**
	 * Starts at -1 until an id is set.
	 */
	private int id = -1;
	private String name;
	private String type;
	private String groupName;
	private String externalId;
	private boolean favorite = false;
	private String lastAccess;
	private String creationTime;
	private String modificationTime;

	List<TargetField> fields;
	/**
	 * Kept beside fields; freeFieldList clears both together.
	 */
	String fieldsContent;
	Bitmap picture;
	Bitmap pictureBack;
	Bitmap pictureSmall;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(String lastAccess) {
		this.lastAccess = lastAccess;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	public String getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(String modificationTime) {
		this.modificationTime = modificationTime;
	}

	public List<TargetField> getFields() {
		return fields;
	}

	public void setFields(List<TargetField> fields) {
		this.fields = fields;
	}

	public String getFieldsContent() {
		return fieldsContent;
	}

	public void setFieldsContent(String fieldsContent) {
		this.fieldsContent = fieldsContent;
	}

	public Bitmap getPicture() {
		return picture;
	}

	public void setImage(Bitmap picture) {
		this.picture = picture;
	}

	public Bitmap getPictureBack() {
		return pictureBack;
	}

	public void setImageBack(Bitmap pictureBack) {
		this.pictureBack = pictureBack;
	}

	public Bitmap getPictureSmall() {
		return pictureSmall;
	}

	public void setPictureSmall(Bitmap pictureSmall) {
		this.pictureSmall = pictureSmall;
	}

	/**
	 * second line of a card row: its type, and its group when it has one
	 */
	public String getSummary() {
		// A null type becomes "", and the group is added only when it is non-empty. Type "Credit
		// card" with group "Bank" gives "Credit card - Bank"; with group "" it gives just "Credit
		// card".
		String s = type == null ? "" : type;
		if (groupName != null && groupName.length() > 0) {
			s += " - " + groupName;
		}
		return s;
	}

	/**
	 * whether a field of that name is there
	 */
	public boolean existField(TargetField f) {
		// Matches by name only, not by type. A null list gives false, and fields with a null name
		// never match.
		if (fields != null) {
			for (TargetField tf : fields) {
				if (tf.getName() != null && tf.getName().equals(f.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	public void freeFieldList() {
		fields = null;
		fieldsContent = null;
	}

	/**
	 * drops the big pictures; the small one stays
	 */
	public void freeResources() {
		// Afterwards getPicture and getPictureBack return null.
		picture = null;
		pictureBack = null;
	}
}
