/*
 * Stand-in for the bothies feed server, which can't be had here: it serves one bothies JSON file
 * over HTTP on this machine (loopback only), whatever path is asked for, and answers 404 while the
 * file is missing. Run: java stubs/feed/FeedServer.java PORT FILE
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {
	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args[1]);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Serving " + file + " at http://localhost:" + server.getLocalPort() + "/");
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					// The request line and headers end at the first empty line
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					}
					boolean found = Files.isRegularFile(file);
					byte[] body = found ? Files.readAllBytes(file) : "Not found\n".getBytes(StandardCharsets.UTF_8);
					OutputStream out = socket.getOutputStream();
					out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: "
							+ (found ? "application/json" : "text/plain") + "\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(body);
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
	}
}
