/*
 * Error names that become QuararixException messages through toString.
 */
package quararix.util;

public enum CommonErrorCode {
	EMAIL_SETTING_ERROR, EMAIL_ERROR, EMAIL_AUTH_ERROR, SQL_ERROR, XML_ERROR
}
