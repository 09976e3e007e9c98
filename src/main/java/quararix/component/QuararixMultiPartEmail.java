/*
 * Extends the library's HTML email with three additions: public access to its MIME multipart
 * container, a builder for inline image tags that embeds a file and sizes the tag from the image's
 * pixel dimensions, and a mail session that turns on SMTP SSL whenever SSL is set.
 */
package quararix.component;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class QuararixMultiPartEmail extends HtmlEmail{
	
	/**
	 * Exposes the protected container so callers can change part headers before sending.
	 */
	public MimeMultipart getQuararixContainer(){
		return this.getContainer();
	}
	
	
	public String getPicHtml(File file){
		try {
			if (file==null) {
				return "";
			}
			String cid = embed(file);
        	String width = "100%";
        	String height = "100%";
        	// If the image can't be read or decoded, the "100%" defaults stay; a 640 by 480 image
        	// gives width='640' height='480'.
        	try {
        		BufferedImage image = ImageIO.read(file);
        		if (image != null) {
					height = Integer.toString(image.getHeight());
					width = Integer.toString(image.getWidth());
        		}
			} catch (IOException e) {
			}
        	String html = "<img width='"+width+"' height='"+height+"' src=\"cid:"+cid+"\">";
			return html;
		} catch (EmailException e) {
			e.printStackTrace();
		}
		return "";
	}
	
    @Override
    public Session getMailSession() throws EmailException
    {
        Session session = super.getMailSession();

        if (isSSL()) {
        	session.getProperties().setProperty("mail.smtp.ssl.enable", "true");
        }

        return session;
    }
}
