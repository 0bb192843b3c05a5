import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an HTML message through the SMTP server on localhost. Failures are printed, never reported
 * to the caller.
 */
public class Mail {

	private boolean debug = true;	//enable/disable debugging
	
	public String to;
	public String body;
	
	public Mail(){
		to = "";
		body = "";
	}
	
	public Mail(String to, String body){
		this.to = to;
		this.body = body;
	}
	
	/**
	 * send()
	 * send an email to the user 
	 */
	public void send(){
		String from = "notify@tradedesk.example";	//from what address is the email being sent
		String host = "localhost"; 		//local smpt server to be used
		
		//configure properties for STMP
		Properties properties = System.getProperties();
		// System.getProperties is the JVM-wide object, so this host setting stays in place for all
		// other users of system properties.
		properties.setProperty("mail.smtp.host",host);
		
		//create object w/ properties and start new mail session
		Session session = Session.getDefaultInstance(properties);
		
		try {
			debug("Sending message to "+to+" ...");
			
			//create MIME based message object
			MimeMessage message = new MimeMessage(session);
			
			message.setFrom(new InternetAddress(from));	//set the "from" header to the same as given previously
			//add destination address
			message.addRecipient(Message.RecipientType.TO,new InternetAddress(to));
			
			//setup the message's subject & content then send
			message.setSubject("tradedesk.example Order Completed");
			// The body is sent as HTML, so markup in it is rendered by the mail client.
			message.setContent(body,"text/html");
		
			Transport.send(message);
			
			debug("Sent message successfully.");
		} catch(MessagingException mex){
			mex.printStackTrace();
		}
	}
	
	/** debug(String in) 
	 *  -- output getting passed along to standard output if debugging mode is enabled
	 */
	private void debug(String in) {
		if (debug) {
			System.out.println("\n"+in);
		}
	}
}
