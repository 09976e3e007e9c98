/*
 * Carries one outage record as four strings, the id, node name, address and creation time, all set
 * by the constructor, read through getters and printed together by toString.
 */
package quararix.freequery.model;

/**
 * One outage record of table t_downnode.
 */
public class DownNode {
	private String id;
	private String name;
	private String ip;
	private String createTime;

	public DownNode(String id, String name, String ip, String createTime) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.createTime = createTime;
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

	public String getCreateTime() {
		return createTime;
	}

	@Override
	public String toString() {
		return "DownNode [id=" + id + ", name=" + name + ", ip=" + ip
				+ ", createTime=" + createTime + "]";
	}
}
