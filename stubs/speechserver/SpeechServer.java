package speechserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sdk.core.server.config.ServerConfig;

/**
 * Stand-in for the speech recognition server (DESIGN.md). No SIP or MRCP server is rebuilt: this
 * one listens on 127.0.0.1 for the line protocol of the app's network.ConnectionManager (REGISTER,
 * RECOGNIZE) and takes each step's audio as RTP on a UDP port of its own. What the user says is
 * given to it as text, by the run (setUtterance, or the setting "speech.utterance"): once half a
 * second of audio has come, it picks of the sentences it was offered the one closest to that text
 * by word edit distance and scores it from 0 to 3 stars, or answers NOMATCH when the closest one
 * differs in all its words (or nothing was said or heard).
 */
public class SpeechServer {

	public static final String UTTERANCE_SETTING = "speech.utterance";

	/** Half a second of 8 kHz u-law. */
	private static final int SPEECH_BYTES = 4000;
	private static final int NO_INPUT_MILLIS = 5000;
	private static final int RTP_HEADER_BYTES = 12;

	private final ServerSocket server;
	private volatile String utterance;

	/** Starts on the port (0 picks a free one) and points the setting speech.server at it. */
	public static SpeechServer start(int port) throws IOException {
		SpeechServer speech = new SpeechServer(port);
		System.setProperty(ServerConfig.SPEECH_SERVER_SETTING, "127.0.0.1:" + speech.server.getLocalPort());
		return speech;
	}

	private SpeechServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket client = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "SpeechServer session").start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "SpeechServer");
		accept.setDaemon(true);
		accept.start();
	}

	/** What the user says from now on; null or empty for silence. */
	public void setUtterance(String text) {
		utterance = text;
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("REGISTER ")) {
					send(out, "OK");
				} else if (line.startsWith("RECOGNIZE ")) {
					int count = Integer.parseInt(line.substring("RECOGNIZE ".length()).trim());
					List<String[]> offered = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						offered.add(in.readLine().split("\t", 2));
					}
					recognize(offered, out);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void recognize(List<String[]> offered, Writer out) throws IOException {
		int received = 0;
		try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rtp.setSoTimeout(NO_INPUT_MILLIS);
			send(out, "RTP " + rtp.getLocalPort());
			byte[] buffer = new byte[2048];
			while (received < SPEECH_BYTES) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				rtp.receive(packet);
				if (packet.getLength() > RTP_HEADER_BYTES && (buffer[0] & 0xC0) == 0x80) {
					if (received == 0) {
						send(out, "AUDIO");
					}
					received += packet.getLength() - RTP_HEADER_BYTES;
				}
			}
		} catch (SocketTimeoutException e) {
			send(out, "NOMATCH");
			return;
		}
		send(out, answer(offered, words(utterance != null ? utterance : System.getProperty(UTTERANCE_SETTING))));
	}

	/** RESULT index score flags (one 0/1 a word of the sentence), or NOMATCH. */
	static String answer(List<String[]> offered, List<String> said) {
		String best = null;
		int bestDistance = Integer.MAX_VALUE;
		int bestLength = 0;
		String bestFlags = "";
		for (String[] item : offered) {
			List<String> sentence = words(item.length > 1 ? item[1] : "");
			boolean[] matched = new boolean[sentence.size()];
			int distance = distance(sentence, said, matched);
			if (distance < bestDistance) {
				best = item[0];
				bestDistance = distance;
				bestLength = sentence.size();
				StringBuilder flags = new StringBuilder();
				for (boolean word : matched) {
					flags.append(word ? '1' : '0');
				}
				bestFlags = flags.toString();
			}
		}
		if (said.isEmpty() || best == null || bestDistance >= bestLength) {
			return "NOMATCH";
		}
		int score = 3 - (int) Math.ceil(3.0 * bestDistance / bestLength);
		return "RESULT " + best + " " + score + " " + bestFlags;
	}

	/** Word edit distance; matched tells which words of the sentence the alignment kept. */
	private static int distance(List<String> sentence, List<String> said, boolean[] matched) {
		int[][] d = new int[sentence.size() + 1][said.size() + 1];
		for (int i = 0; i <= sentence.size(); i++) {
			for (int j = 0; j <= said.size(); j++) {
				if (i == 0 || j == 0) {
					d[i][j] = i + j;
				} else {
					int change = sentence.get(i - 1).equals(said.get(j - 1)) ? 0 : 1;
					d[i][j] = Math.min(d[i - 1][j - 1] + change, Math.min(d[i - 1][j], d[i][j - 1]) + 1);
				}
			}
		}
		for (int i = sentence.size(), j = said.size(); i > 0 && j > 0; ) {
			if (sentence.get(i - 1).equals(said.get(j - 1)) && d[i][j] == d[i - 1][j - 1]) {
				matched[--i] = true;
				j--;
			} else if (d[i][j] == d[i - 1][j] + 1) {
				i--;
			} else if (d[i][j] == d[i][j - 1] + 1) {
				j--;
			} else {
				i--;
				j--;
			}
		}
		return d[sentence.size()][said.size()];
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		if (text != null) {
			for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
				if (!word.isEmpty()) {
					words.add(word);
				}
			}
		}
		return words;
	}

	private static synchronized void send(Writer out, String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	/** Runs on the port (5060 unless given) until stopped; what is said is the setting speech.utterance. */
	public static void main(String[] args) throws IOException, InterruptedException {
		SpeechServer speech = start(args.length > 0 ? Integer.parseInt(args[0]) : 5060);
		System.out.println("Speech server at " + System.getProperty(ServerConfig.SPEECH_SERVER_SETTING));
		Thread.currentThread().join();
	}
}
