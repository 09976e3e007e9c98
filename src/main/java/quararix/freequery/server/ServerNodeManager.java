/*
 * Manages the list of server nodes kept as server elements inside a servers element of an XML
 * configuration file. Every method builds the file path the same way, parses the whole file, finds
 * a node by the text of its id element, then reads or edits the DOM; the write methods save the
 * whole document back. Updates, status changes and deletes are also passed to ServerNodeUtil with
 * the node's values. Every method but main is synchronized on the class, so within one JVM these
 * read-modify-write cycles run one at a time. The write methods return null on success or when
 * there is nothing to do, and the XML_ERROR code text on an exception.
 */
package quararix.freequery.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.freequery.model.ServerNode;
import quararix.task.ServerNodeUtil;
import quararix.util.CommonErrorCode;
import quararix.util.ConfigHelper;
import quararix.util.DateFormater;
import quararix.util.DomUtil;
import quararix.util.ServerUtil;
import quararix.util.UUIDGenerator;

public class ServerNodeManager {

	private static final Logger logger = Logger.getLogger(ServerNodeManager.class);

	/**
	 * 保存服务节点信息
	 */
	public synchronized static String saveServerNode(String name, String ip) {
		try {
			// Every new node starts in UN_STATUS, and saving it does not notify ServerNodeUtil;
			// only updateServerNodeStatus changes the status.
			int status = ServerNodeUtil.UN_STATUS;
			Date now = new Date();
			String opTime = DateFormater.dateToString(
					"yyyy-MM-dd HH:mm:ss", now);
			ConfigHelper configHelper = ConfigHelper.getInstance();
			String configFileDir = configHelper.getConfigFileDir();
			// The file path is the configured directory, then the platform separator, then
			// ServerUtil.getConfigName(). Every method here repeats this expression, so all of
			// them read and write the same file.
			String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

			File file = new File(fileName);
			// A missing file counts as nothing to do and returns null, the same value as success,
			// so the node is not stored anywhere.
			if (!file.exists()) {
				return null;
			}
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off and entity references are
			// left unexpanded, so the parser does not pull in outside content named in the file.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			Element servers = DomUtil.getChildElementByTagName(root,
					"servers");
			// When the file has no servers element yet, one is added under the root so the first
			// node has a container.
			if (servers==null){
				servers = doc.createElement("servers");
				root.appendChild(servers);
			}
			Element server= doc.createElement("server");
			servers.appendChild(server);

			// id
			Element idElement = doc.createElement("id");
			server.appendChild(idElement);
			// Each save generates a new id, so adding the same name and ip twice gives two
			// distinct entries.
			String id = UUIDGenerator.generate();
			DomUtil.updateElementValue(doc, idElement, id);

			// name
			Element nameElement = doc.createElement("name");
			server.appendChild(nameElement);
			DomUtil.updateElementValue(doc, nameElement, name);

			// ip
			Element ipElement = doc.createElement("ip");
			server.appendChild(ipElement);
			DomUtil.updateElementValue(doc, ipElement, ip);

			// status
			Element statusElement = doc.createElement("status");
			server.appendChild(statusElement);
			// Status is stored as decimal text, and the read methods parse it back with
			// Integer.parseInt, so it must stay numeric.
			DomUtil.updateElementValue(doc, statusElement, status + "");

			// createTime
			Element createTimeElement = doc
					.createElement("createTime");
			server.appendChild(createTimeElement);
			DomUtil.updateElementValue(doc, createTimeElement, opTime);

			// modifyTime
			Element modifyTimeElement = doc
					.createElement("modifyTime");
			server.appendChild(modifyTimeElement);
			// createTime and modifyTime start out equal, and later updates change only modifyTime.
			DomUtil.updateElementValue(doc, modifyTimeElement, opTime);

			// Nothing reaches the file before this call, so an exception at any earlier step
			// leaves the file as it was.
			DomUtil.save(doc, fileName);


		} catch (Exception e) {
			logger.error(e, e);
			return CommonErrorCode.XML_ERROR.toString();
		}

		return null;
	}

	/**
	 * 更新服务节点信息
	 */
	public synchronized static String updateServerNode(String id, String name, String ip) {
		try {
			Date now = new Date();
			String opTime = DateFormater.dateToString(
					"yyyy-MM-dd HH:mm:ss", now);
			ConfigHelper configHelper = ConfigHelper.getInstance();
			String configFileDir = configHelper.getConfigFileDir();
			String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			// getElementsByTagName searches every descendant of the root. Each id element it finds
			// is taken to sit inside a server element, whose other fields are looked up as its
			// siblings.
			NodeList ids = root.getElementsByTagName("id");
			// With no id elements at all, the method returns null without saving. An id that
			// matches none of them falls through the loop, and the unchanged document is saved.
			if (ids == null || ids.getLength() == 0) {
				return null;
			}

			for (int i = 0; i < ids.getLength(); i++) {
				Node idNode = ids.item(i);
				if (!DomUtil.getElementValue((Element) idNode).equals(id))
					continue;

				Element nameElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "name");
				DomUtil.updateElementValue(doc, nameElement, name);
				Element ipElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "ip");
				DomUtil.updateElementValue(doc, ipElement, ip);
				Element modifyTimeElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "modifyTime");
				DomUtil.updateElementValue(doc, modifyTimeElement, opTime);
				Element statusElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(),"status");
				Element creatTimeElement =DomUtil.getChildElementByTagName((Element) idNode.getParentNode(),"createTime");
				//更新集群信息
				String id_pre=DomUtil.getElementValue((Element) idNode);
				String name_pre=DomUtil.getElementValue(nameElement);
				String ip_pre=DomUtil.getElementValue(ipElement);
                // A non-numeric status throws here. The exception is caught below and XML_ERROR is
                // returned before anything is saved, even though name, ip and time were already
                // changed in memory.
                int status_pre=Integer.parseInt(DomUtil.getElementValue(statusElement));
                String creatTime_pre=DomUtil.getElementValue(creatTimeElement);
                String modifyTime_pre=DomUtil.getElementValue(modifyTimeElement);
                ServerNode serverNode=new ServerNode(id_pre,name_pre,ip_pre,status_pre,creatTime_pre,modifyTime_pre);
                // ServerNodeUtil receives the new values before the file is written, so an
                // exception while saving returns XML_ERROR after that call has already run.
                ServerNodeUtil.updateServerNode(serverNode);
                // Only the first server with a matching id is updated.
                break;
			}
			DomUtil.save(doc, fileName);

		} catch (Exception e) {
			logger.error(e, e);
			return CommonErrorCode.XML_ERROR.toString();
		}
		return null;
	}

	/**
	 * 更新节点状态
	 */
	public synchronized static String updateServerNodeStatus(String id,int status) {
		try {
			Date now = new Date();
			String opTime = DateFormater.dateToString(
					"yyyy-MM-dd HH:mm:ss", now);
			ConfigHelper configHelper = ConfigHelper.getInstance();
			String configFileDir = configHelper.getConfigFileDir();
			String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			NodeList ids = root.getElementsByTagName("id");
			if (ids == null || ids.getLength() == 0) {
				return null;
			}
			for (int i = 0; i < ids.getLength(); i++) {
				Node idNode = ids.item(i);
				if (!DomUtil.getElementValue((Element) idNode).equals(id))
					continue;
				// Status and modifyTime are written first, so the ServerNode built below reflects
				// the new state and the new time.
				Element statusElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(),"status");
				DomUtil.updateElementValue(doc, statusElement, status + "");
				Element modifyTimeElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "modifyTime");
				DomUtil.updateElementValue(doc, modifyTimeElement, opTime);
				//更新集群信息
				Element nameElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "name");
				Element ipElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "ip");
				Element creatTimeElement =DomUtil.getChildElementByTagName((Element) idNode.getParentNode(),"createTime");
				String id_pre=DomUtil.getElementValue((Element) idNode);
				String name_pre=DomUtil.getElementValue(nameElement);
				String ip_pre=DomUtil.getElementValue(ipElement);
                int status_pre=Integer.parseInt(DomUtil.getElementValue(statusElement));
                String creatTime_pre=DomUtil.getElementValue(creatTimeElement);
                String modifyTime_pre=DomUtil.getElementValue(modifyTimeElement);
                ServerNode serverNode=new ServerNode(id_pre,name_pre,ip_pre,status_pre,creatTime_pre,modifyTime_pre);
                // Only EN_STATUS and UN_STATUS lead to a ServerNodeUtil call. Any other value is
                // stored in the file and nothing else is notified.
                if(ServerNodeUtil.EN_STATUS==status){
                    ServerNodeUtil.enServerNode(serverNode);
                }else if(ServerNodeUtil.UN_STATUS==status){
                    ServerNodeUtil.unServerNode(serverNode);
                }
				break;
			}
			DomUtil.save(doc, fileName);

		} catch (Exception e) {
			logger.error(e, e);
			return CommonErrorCode.XML_ERROR.toString();
		}
		return null;
	}

	/**
	 * 删除服务节点信息
	 */
	public synchronized static String deleteServerNode(String id) {
		try {
			ConfigHelper configHelper = ConfigHelper.getInstance();
			String configFileDir = configHelper.getConfigFileDir();
			String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			NodeList ids = root.getElementsByTagName("id");
			if (ids == null || ids.getLength() == 0) {
				return null;
			}
			for (int i = 0; i < ids.getLength(); i++) {
				Node idNode = ids.item(i);
				String id_pre=DomUtil.getElementValue((Element) idNode);
				// A null id argument matches nothing, because equals(null) is false, and the file
				// is then saved unchanged.
				if (!id_pre.equals(id))
					continue;
				Element nameElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "name");
				Element ipElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "ip");
				Element statusElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(),"status");
				Element creatTimeElement =DomUtil.getChildElementByTagName((Element) idNode.getParentNode(),"createTime");
				Element modifyTimeElement = DomUtil.getChildElementByTagName((Element) idNode.getParentNode(), "modifyTime");
				String name_pre=DomUtil.getElementValue(nameElement);
				String ip_pre=DomUtil.getElementValue(ipElement);
                int status_pre=Integer.parseInt(DomUtil.getElementValue(statusElement));
                String creatTime_pre=DomUtil.getElementValue(creatTimeElement);
                String modifyTime_pre=DomUtil.getElementValue(modifyTimeElement);
                // The full stored record is built before removal, so ServerNodeUtil gets the
                // node's last saved values.
                ServerNode serverNode=new ServerNode(id_pre,name_pre,ip_pre,status_pre,creatTime_pre,modifyTime_pre);
                //删除节点，从集群中删除
                ServerNodeUtil.delteServerNode(serverNode);
				//删除对应的server节点
				Element serversElement=(Element)idNode.getParentNode().getParentNode();
				serversElement.removeChild(idNode.getParentNode());
				// The break does more than stop at the first match: the list from
				// getElementsByTagName is live, so removing the server shrinks it and shifts the
				// later indexes.
				break;
			}
			// Saved only after the removal; when no id matched, the file is rewritten with the
			// same content.
			DomUtil.save(doc, fileName);

		} catch (Exception e) {
			logger.error(e, e);
			return CommonErrorCode.XML_ERROR.toString();
		}
		return null;
	}

	/**
	 * 获取所有的节点列表
	 */
	public synchronized static List<ServerNode> getAllServerNodes() {

		// Callers get one of three results: null when the file is missing or has no id elements,
		// the full list, or, after an exception such as a non-numeric status, only the nodes read
		// before it.
		List<ServerNode> results = new ArrayList<ServerNode>();
		try {
			ConfigHelper configHelper = ConfigHelper.getInstance();
			String configFileDir = configHelper.getConfigFileDir();
			String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			NodeList ids = root.getElementsByTagName("id");
			if (ids == null || ids.getLength() == 0) {
				return null;
			}
			// Nodes come back in document order, one per id element, and each field is read from
			// the server element that holds that id.
			for (int i = 0; i < ids.getLength(); i++) {
				Node idNode = ids.item(i);
				String id = DomUtil.getElementValue((Element) idNode);
				Element nameElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "name");
				String name = DomUtil.getElementValue(nameElement);

				Element ipElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "ip");
				String ip = DomUtil.getElementValue(ipElement);

				Element statusElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "status");
				String status = DomUtil.getElementValue(statusElement);

				Element createTimeElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "createTime");
				String createTime = DomUtil
						.getElementValue(createTimeElement);

				Element modifyTimeElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "modifyTime");
				String modifyTime = DomUtil
						.getElementValue(modifyTimeElement);

				ServerNode servernode = new ServerNode(id, name, ip, Integer.parseInt(status), createTime, modifyTime);
				results.add(servernode);
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return results;
	}

	/**
	 * 通过id获取对应的服务节点
	 */
	public synchronized static ServerNode getServerNodeById(String id) {

		List<ServerNode> results = new ArrayList<ServerNode>();
		try {
			ConfigHelper configHelper = ConfigHelper.getInstance();
			String configFileDir = configHelper.getConfigFileDir();
			String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			NodeList ids = root.getElementsByTagName("id");
			if (ids == null || ids.getLength() == 0) {
				return null;
			}

			// Returns the first server whose id text equals the argument, and null when the file
			// is missing, has no ids, nothing matches or reading fails.
			for (int i = 0; i < ids.getLength(); i++) {
				Node idNode = ids.item(i);
				if (!DomUtil.getElementValue((Element) idNode).equals(id))
					continue;
				Element nameElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "name");
				String name = DomUtil.getElementValue(nameElement);
				Element ipElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "ip");
				String ip = DomUtil.getElementValue(ipElement);
				Element statusElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "status");
				String status = DomUtil.getElementValue(statusElement);
				Element createTimeElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "createTime");
				String createTime = DomUtil
						.getElementValue(createTimeElement);
				Element modifyTimeElement = DomUtil.getChildElementByTagName(
						(Element) idNode.getParentNode(), "modifyTime");
				String modifyTime = DomUtil
						.getElementValue(modifyTimeElement);
				// Integer.parseInt throws on a non-numeric status. The exception is logged and the
				// method returns null, the same result as not found.
				ServerNode servernode = new ServerNode(id, name, ip, Integer.parseInt(status), createTime, modifyTime);
				return servernode;

			}

		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	public static void main(String[] args) {

	}
}
