package com.obmemex.pelsavex.voicemail;

import com.icegreen.greenmail.store.StoredMessage;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import vvmserver.VoicemailServer;

/**
 * Runs the server stand-in on a data folder of its own: subscriber Phone.SUBSCRIBER with two
 * voicemails, latest client version 1.0.
 */
public class ServerRule extends ExternalResource {
	private final TemporaryFolder mFolder = new TemporaryFolder();
	private VoicemailServer mServer;

	@Override
	protected void before() throws Throwable {
		mFolder.create();
		latestVersion("1.0");
		voicemail("+85291234567_20261217093000.wav");
		voicemail("+85298765432_20261218081500.wav");
		mServer = new VoicemailServer(mFolder.getRoot());
		mServer.start();
	}

	@Override
	protected void after() {
		stop();
		mFolder.delete();
	}

	public void latestVersion(String version) throws IOException {
		Files.writeString(new File(mFolder.getRoot(), "server.properties").toPath(), "latest_version=" + version
				+ "\ndownload_path=http://vvm.example/download/voicemail.apk\n");
	}

	/** Adds an audio file NUMBER_yyyyMMddHHmmss.wav to the subscriber's folder. */
	public void voicemail(String name) throws IOException {
		File dir = new File(mFolder.getRoot(), Phone.SUBSCRIBER);
		dir.mkdirs();
		Files.writeString(new File(dir, name).toPath(), "audio of " + name);
	}

	/** What the subscriber's mailbox on the server holds. */
	public List<StoredMessage> inbox() throws Exception {
		return mServer.getGreenMail().getManagers().getImapHostManager()
				.getInbox(mServer.getGreenMail().getManagers().getUserManager().getUser(Phone.SUBSCRIBER)).getMessages();
	}

	public void stop() {
		if (mServer != null)
			mServer.stop();
		mServer = null;
	}
}
