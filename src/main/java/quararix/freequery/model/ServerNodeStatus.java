/*
 * Holds a node's checked state: the same id, name, address, status and times as a configured node,
 * plus an error time and a JSON object of further settings. Everything is fixed by the constructor
 * and read through getters, and toString prints the JSON inline.
 */
package quararix.freequery.model;

import net.sf.json.JSONObject;

/**
 * The checked state of an enabled node: 2 normal, 3 busy, 4 down.
 */
public class ServerNodeStatus {
	private String id;
	private String name;
	private String ip;
	private int status;
	private String createTime;
	private String modifyTime;
	/**
	 * A plain string like the other times; nothing here parses or checks it.
	 */
	private String errorTime;
	/**
	 * Kept and returned as the very reference the constructor was given.
	 */
	private JSONObject otherSetting;

	public ServerNodeStatus(String id, String name, String ip, int status,
			String createTime, String modifyTime, String errorTime,
			JSONObject otherSetting) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.status = status;
		this.createTime = createTime;
		this.modifyTime = modifyTime;
		this.errorTime = errorTime;
		this.otherSetting = otherSetting;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public int getStatus() {
		return status;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public String getErrorTime() {
		return errorTime;
	}

	public JSONObject getOtherSetting() {
		return otherSetting;
	}

	@Override
	public String toString() {
		return "ServerNodeStatus [id=" + id + ", name=" + name + ", ip=" + ip
				+ ", status=" + status + ", createTime=" + createTime
				+ ", modifyTime=" + modifyTime + ", errorTime=" + errorTime
				+ ", otherSetting=" + otherSetting + "]";
	}
}
