package vvmserver;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

/**
 * Stand-in for the carrier's voicemail server, which cannot be had: it serves both of its
 * protocols on this machine from a data folder.
 * <ul>
 * <li>HTTP on port 80, GET /vvm/subscriber?id=SUBSCRIBER_ID: 402 when the data folder holds no
 * folder of that subscriber; else 200 with latest_version and download_path (from the folder's
 * server.properties, read on every request) and the subscriber's IMAP password.</li>
 * <li>IMAP on port 143 (GreenMail): each subscriber's INBOX holds one message per audio file of
 * the subscriber's folder, named NUMBER_yyyyMMddHHmmss.EXT; files that appear later are delivered
 * on the subscriber's next HTTP request. Deletes and flags stay while the server runs.</li>
 * </ul>
 */
public class VoicemailServer {
	private final File mDataDir;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Set<File> mDelivered = new HashSet<File>();
	private GreenMail mGreenMail;
	private HttpServer mHttpServer;

	public VoicemailServer(File dataDir) {
		mDataDir = dataDir;
	}

	public void start() throws IOException {
		mGreenMail = new GreenMail(new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mGreenMail.start();
		mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mHttpServer.createContext("/vvm/subscriber", this::handleSubscriber);
		mHttpServer.start();
	}

	public void stop() {
		mHttpServer.stop(0);
		mGreenMail.stop();
	}

	/** The IMAP server, to inspect what the subscribers' mailboxes hold. */
	public GreenMail getGreenMail() {
		return mGreenMail;
	}

	private synchronized void handleSubscriber(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String id = query != null && query.startsWith("id=")
				? URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8) : "";
		File subscriberDir = new File(mDataDir, id);
		String body;
		int status;
		if (id.isEmpty() || id.contains("/") || id.startsWith(".") || !subscriberDir.isDirectory()) {
			status = 402;
			body = "not subscribed\n";
		} else {
			status = 200;
			Properties settings = new Properties();
			try (InputStream in = new FileInputStream(new File(mDataDir, "server.properties"))) {
				settings.load(in);
			}
			body = "latest_version=" + settings.getProperty("latest_version") + "\ndownload_path="
					+ settings.getProperty("download_path") + "\npassword=" + deliverNewFiles(id, subscriberDir)
					+ "\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Creates the subscriber's mailbox on first use, delivers the files not yet delivered. */
	private String deliverNewFiles(String id, File subscriberDir) throws IOException {
		String password = mPasswords.get(id);
		if (password == null) {
			password = UUID.randomUUID().toString();
			mPasswords.put(id, password);
			mGreenMail.setUser(id + "@vvm.example", id, password);
		}
		GreenMailUser user = mGreenMail.getManagers().getUserManager().getUser(id);
		File[] files = subscriberDir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (!file.isFile() || mDelivered.contains(file))
				continue;
			try {
				user.deliver(toMessage(file));
				mDelivered.add(file);
			} catch (MessagingException | ParseException e) {
				throw new IOException("Cannot deliver " + file, e);
			}
		}
		return password;
	}

	private static MimeMessage toMessage(File file) throws MessagingException, IOException, ParseException {
		String name = file.getName();
		int underscore = name.lastIndexOf('_');
		String extension = name.substring(name.lastIndexOf('.') + 1);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setHeader("From", name.substring(0, underscore));
		message.setSentDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(name.substring(underscore + 1,
				underscore + 15)));
		message.setSubject("Voicemail");
		message.setDataHandler(new DataHandler(new ByteArrayDataSource(Files.readAllBytes(file.toPath()),
				"audio/" + extension)));
		message.setFileName(name);
		message.saveChanges();
		return message;
	}
}
