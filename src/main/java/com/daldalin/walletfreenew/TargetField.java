package com.daldalin.walletfreenew;

/**
 * One field of a card or of a template: name, type (Wallet.TYPE_*), order and value.
 */
public class TargetField {
	private int id = -1;
	private int targetId = -1;
	private boolean encrypted = true;

	int type = Wallet.TYPE_STRING;
	int order = 0;
	String name = "";
	String value = "";

	public TargetField() {
	}

	public TargetField(String name, int type, boolean encrypted, int order) {
		this.name = name;
		this.type = type;
		this.encrypted = encrypted;
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * the value is stored as XML text, which can't be null: null is kept as empty
	 */
	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}
}
