/*
 * Holds one configured server node: a string id, name, address and two times plus an int status,
 * all set once by the constructor with no setters, read through getters and joined by toString for
 * logging.
 */
package quararix.freequery.model;

/**
 * A server node of the cluster, as kept in the config file.
 */
public class ServerNode {
	private String id;
	private String name;
	private String ip;
	/**
	 * Kept as the raw int; nothing here limits its range.
	 */
	private int status;
	private String createTime;
	private String modifyTime;

	public ServerNode(String id, String name, String ip, int status,
			String createTime, String modifyTime) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.status = status;
		this.createTime = createTime;
		this.modifyTime = modifyTime;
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

	@Override
	public String toString() {
		return "ServerNode [id=" + id + ", name=" + name + ", ip=" + ip
				+ ", status=" + status + ", createTime=" + createTime
				+ ", modifyTime=" + modifyTime + "]";
	}
}
