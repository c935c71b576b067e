/*
 * Starts and stops the stand-ins for the app's own servers (not in this repository), all on
 * 127.0.0.1 and sharing one Store loaded from stubs/seed.json (read relative to the working
 * directory, the project root): the HTTP service (serverUrl and fileServerUrl) on 18080, the IM
 * server on 18081, the TCP file server on 18082 and the signalling WebSocket on 18083.
 * main([fileDir]) starts them and waits; files are kept in fileDir (default target/stand-in-files).
 */
package stubs.server;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class StandInServers {
	public static final int HTTP_PORT = 18080;
	public static final int IM_PORT = 18081;
	public static final int FILE_PORT = 18082;
	public static final int SIGNAL_PORT = 18083;
	public static final File SEED = new File("stubs/seed.json");

	public final Store store;
	private HttpStandIn http;
	private ImStandIn im;
	private FileStandIn file;
	private SignalStandIn signal;

	private StandInServers(Store store) {
		this.store = store;
	}

	public static StandInServers start(File dataDir) throws Exception {
		StandInServers s = new StandInServers(new Store(SEED, dataDir));
		CoreHandlers.register(s.store);
		MailHandlers.register(s.store);
		MainHandlers.register(s.store);
		BoxHandlers.register(s.store);
		NetdiskHandlers.register(s.store);
		ContactsHandlers.register(s.store);
		WorkHandlers.register(s.store);
		WorkcircleHandlers.register(s.store); RenxinHandlers.register(s.store);
		ChatHandlers.register(s.store);
		try {
			s.im = new ImStandIn(s.store, IM_PORT);
			s.http = new HttpStandIn(s.store, HTTP_PORT);
			s.file = new FileStandIn(s.store, FILE_PORT);
			s.signal = new SignalStandIn(SIGNAL_PORT);
			s.signal.start();
			s.signal.started.await(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	public void stop() {
		if (http != null)
			http.stop();
		if (im != null)
			im.stop();
		if (file != null)
			file.stop();
		if (signal != null) {
			try {
				signal.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServers s = start(new File(args.length > 0 ? args[0] : "target/stand-in-files"));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stand-in servers on 127.0.0.1: HTTP " + HTTP_PORT + ", IM " + IM_PORT + ", TCP file " + FILE_PORT
				+ ", signal ws " + SIGNAL_PORT + "; org " + s.store.org().get("code") + "; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}
