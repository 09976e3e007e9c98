/*
 * Reads and writes the SystemConfig bean in the XML config file, mapping each bean property except
 * id to a same-named child of a systemConfig element. Property names come from bean introspection,
 * so a new int or String property with a getter and setter is stored without changes here. Both
 * file accesses synchronize on the ServerNodeManager class object, so a load never overlaps a
 * save's read-modify-write. After writing, saveConfig reloads the file into
 * SystemConfigUtil.systemConfig, which makes the saved values live.
 */
package quararix.freequery.server;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.model.SystemConfig;
import quararix.task.SystemConfigUtil;
import quararix.util.ConfigHelper;
import quararix.util.DomUtil;
import quararix.util.ServerUtil;

/**
 * Keeps the settings as a systemConfig element of the config file, one child element a setting.
 * The id setting is never written, since ServerNodeManager takes every id element for a server.
 */
public class SystemConfigManager {

	private static final Logger logger = Logger.getLogger(SystemConfigManager.class);

	/**
	 * 读取系统配置, 未保存过时返回默认配置
	 */
	public static SystemConfig loadConfig() {
		// Starts from SystemConfig's defaults. A missing file or systemConfig element returns them
		// unchanged, and an exception returns the bean with whatever properties had been set
		// before it.
		SystemConfig systemConfig = new SystemConfig();
		try {
			Element configElement = null;
			// Only the file lookup and parse are under the lock; the values are read from the
			// parsed DOM after it is released.
			synchronized (ServerNodeManager.class) {
				File file = new File(getFileName());
				if (file.exists()) {
					configElement = DomUtil.getChildElementByTagName(parse(file).getDocumentElement(), "systemConfig");
				}
			}
			if (configElement == null) {
				return systemConfig;
			}
			for (PropertyDescriptor property : getProperties()) {
				Element element = DomUtil.getChildElementByTagName(configElement, property.getName());
				String value = element == null ? "" : DomUtil.getElementValue(element);
				// Non-int properties get the text as is, empty text included. An int property with
				// empty text keeps its default, while text 7 sets 7. Text that is not a number
				// throws NumberFormatException, which ends the loop, so the later properties keep
				// their defaults.
				if (property.getPropertyType() != int.class) {
					property.getWriteMethod().invoke(systemConfig, value);
				} else if (value.length() > 0) {
					property.getWriteMethod().invoke(systemConfig, Integer.parseInt(value));
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return systemConfig;
	}

	/**
	 * 保存系统配置, 并立即生效
	 */
	public static void saveConfig(String user, String password,
			String manageruser, String managerpassword, int recheckTime,
			int sessionTime, int heartTime, String fromEmail, int autoTLS, int autoSSL, String fromPwd,
			String toEmails, String smtpURL, String smtpPort, int resMax,
			int cpuMax, int gcMax, int poolMax, int bussnessDBMax,
			int autoLog, int logPeriod) throws Exception {
		// The id is null here, and getProperties skips it anyway.
		SystemConfig systemConfig = new SystemConfig(null, user, password, manageruser, managerpassword,
				recheckTime, sessionTime, heartTime, fromEmail, autoTLS, autoSSL, fromPwd, toEmails,
				smtpURL, smtpPort, resMax, cpuMax, gcMax, poolMax, bussnessDBMax, autoLog, logPeriod);
		synchronized (ServerNodeManager.class) {
			String fileName = getFileName();
			// Unlike loadConfig, a missing file is not turned into defaults: parse throws and the
			// exception reaches the caller.
			Document doc = parse(new File(fileName));
			Element root = doc.getDocumentElement();
			Element configElement = DomUtil.getChildElementByTagName(root, "systemConfig");
			if (configElement == null) {
				configElement = doc.createElement("systemConfig");
				root.appendChild(configElement);
			}
			for (PropertyDescriptor property : getProperties()) {
				Element element = DomUtil.getChildElementByTagName(configElement, property.getName());
				// Missing elements are created, so after one save every property has its own
				// element.
				if (element == null) {
					element = doc.createElement(property.getName());
					configElement.appendChild(element);
				}
				Object value = property.getReadMethod().invoke(systemConfig);
				// A null value is written as empty text, which loadConfig reads back as an empty
				// string rather than null.
				DomUtil.updateElementValue(doc, element, value == null ? "" : value.toString());
			}
			DomUtil.save(doc, fileName);
		}
		// Runs after the lock is released and re-parses the file, so the live settings match what
		// a restart would load. A failing reload installs the defaults or a partly filled bean.
		SystemConfigUtil.systemConfig = loadConfig();
	}

	/**
	 * Stops introspection at Object, which keeps getClass out of the list, and then drops id.
	 */
	private static List<PropertyDescriptor> getProperties() throws Exception {
		List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor property : Introspector.getBeanInfo(SystemConfig.class, Object.class)
				.getPropertyDescriptors()) {
			if (!"id".equals(property.getName())) {
				properties.add(property);
			}
		}
		return properties;
	}

	private static String getFileName() {
		return ConfigHelper.getInstance().getConfigFileDir() + System.getProperty("file.separator")
				+ ServerUtil.getConfigName();
	}

	/**
	 * External general and parameter entities are switched off and entity references are not
	 * expanded. A parser that lacks one of these features makes setFeature throw, and both callers
	 * log or pass that exception on.
	 */
	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setExpandEntityReferences(false);
		return docBuilderFactory.newDocumentBuilder().parse(file);
	}
}
