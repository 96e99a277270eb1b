/*
 * Runs a small HTTP server on a background thread. A client can download an XML export with GET
 * and upload a sync file with POST, both behind HTTP Basic authentication. start() runs the
 * SyncLoop runnable on a new thread, and stop() clears its running flag and shuts down the socket
 * of any client being served. The loop accepts one connection at a time and passes it to an
 * HttpService whose single handler covers every URI. After each connection the loop sends any
 * uploaded data to the Android Handler as a Message, then clears the upload state that the request
 * handler set during a POST.
 */
package com.fenmerio.ynab.core.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;

import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.util.TextUtils2;

public class SyncServer {

	/**
	 * Created once in the constructor and used by both start() and stop().
	 */
	private final SyncLoop serverLoop;
	/**
	 * Supplies the XML body for GET requests to the export resource.
	 */
	private final ExportSource exportSource;

	public SyncServer(String password, Handler handler, ExportSource exportSource) {
		serverLoop = new SyncLoop(password,handler);
		this.exportSource = exportSource;
	}
	
	/**
	 * Returns at once; binding, accepting and request handling all happen on the new thread.
	 */
	public void start() {
		Logger.debug("SyncServer START request received");
		new Thread(serverLoop).start();
	}
	
	/**
	 * Does not wait for the thread to end; when idle, the loop sees the cleared flag within about
	 * one 3-second accept timeout.
	 */
	public void stop() {
		Logger.verbose("SyncServer STOP request received");
		serverLoop.shutdown();
	}
	
	private class SyncLoop implements Runnable {

		/**
		 * Guarded by this object's monitor, because stop() writes it from the caller's thread
		 * while run() reads it on the server thread.
		 */
		private boolean running = true;
		private final Handler handler;
		/**
		 * Set by handlePost when it recognises a file name, sent as the message's arg1, then reset
		 * to null.
		 */
		private Integer importFormat = null;
		/**
		 * Reader positioned at the start of the uploaded file body; non-null means the last
		 * connection carried data to forward.
		 */
		private Reader importReader;
		/**
		 * The socket being served, kept so shutdown() can cut off a blocked read or write; null
		 * between connections.
		 */
		private Socket clientSocket = null;
		private final String password;
		
		public SyncLoop(final String password, final Handler handler) {
			this.handler = handler;
			this.password = password;
		}

		/**
		 * Shuts down each direction in its own try, so a failure on input still lets output be
		 * shut down; closing the socket is left to the loop.
		 */
		private void closeSocket(final Socket socket) {
			if (socket!=null) {
				Logger.debug("Force closing socket");
				try {
					socket.shutdownInput();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				try {
					socket.shutdownOutput();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

			}
		}

		/**
		 * Uses the same lock as the loop's checks, so either the loop sees running false before it
		 * stores a new socket, or this call sees that socket and shuts it down.
		 */
		public void shutdown() {
			Logger.debug("Received shutdown request");
			synchronized (this) {
				running = false;
				closeSocket(clientSocket);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			Logger.debug("SyncServer starting up");

			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			registry.register("*", new ExportRequestHandler());

			// Set up the HTTP protocol processor
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseDate());

			BasicHttpParams params = new BasicHttpParams();

			// Set up the HTTP service
			HttpService httpService = new HttpService(
					httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory()
			);
			httpService.setParams(params);
			httpService.setHandlerResolver(registry);

			HttpContext context = new BasicHttpContext();

			ServerSocket serverSocket = null;
			try {
				int attempts = 0;
				// Up to three bind attempts on port 5250, sleeping 3 seconds after each
				// BindException, so the wait is at most about 9 seconds before giving up.
				while (serverSocket==null && attempts < 3) {
					try {
						serverSocket = new ServerSocket(5250);
						// Makes accept() throw SocketTimeoutException every 3 seconds, so the loop
						// re-checks the running flag even with no client.
						serverSocket.setSoTimeout(3000);
					} catch (BindException e) {
						Logger.debug("Waiting for socket release");
						Thread.sleep(3000);
					}
					attempts++;
				}

				if (serverSocket==null) {
					throw new IllegalStateException("SyncServer couldn't open socket");
				}
				Logger.debug("Got socket");

				// Each pass serves one request on one connection and then closes it, which matches
				// the Connection: close header the handler adds.
				while (true) {
					synchronized (this) {
						if (!running) break;
					}

					DefaultHttpServerConnection conn = null;
					try {
						Socket socket = serverSocket.accept();
						Logger.verbose("Connected to client");

						// Catches a stop() that arrived while accept() was blocked; the new socket
						// is shut down and closed without being served.
						synchronized (this) {
							if (!running) {
								closeSocket(socket);
								socket.close();
								break;
							} else {
								clientSocket = socket;
							}
						}

						// Set up the HTTP connection
						conn = new DefaultHttpServerConnection();
						conn.bind(clientSocket, params);
						// 30-second read timeout for the client; a stalled client ends in
						// SocketTimeoutException, caught below.
						conn.setSocketTimeout(30000);

						// Execute the request
						if (conn.isOpen()) {
							httpService.handleRequest(conn, context);
						}

						if (conn.isOpen()) {
							conn.flush();
						}

					} catch (SocketTimeoutException ste) {
						// Also the normal idle path when accept() times out; it must come before
						// its superclass InterruptedIOException to be logged this way.
						Logger.verbose("Connection timed out");
					} catch (InterruptedIOException interruptio) {
						Logger.verbose("Thread interrupted before socket accept");
					} catch (SocketException se) {
						Logger.error("Socket error");
					} catch (ConnectionClosedException cce) {
						Logger.error("Client hung up unexpectedly (how rude)  or we shutdown the socket ourself (also pretty rude)");
					} catch (Exception e) {
						Logger.error("Some other error", e);
					} finally {
						if (conn != null) {
							try {
								Logger.debug("Closing connection");
								conn.close();
							} catch (IOException ignored) {
							}
						}
						// Clears the shared socket under the lock, so a later shutdown() does not
						// act on a finished connection.
						synchronized (this) {
							if (clientSocket != null) {
								clientSocket.close();
								clientSocket = null;
							}
						}
					}

					// Runs after the connection has closed; the reader can still be read because
					// handlePost wrapped the body in a BufferedHttpEntity.
					if (importReader!=null) {
						Logger.debug("Sending imported data message");
						// Sends what-code 2112 with the reader as obj and the format code as arg1.
						Message m = Message.obtain(handler, 2112, importReader);
						m.arg1=importFormat;
						boolean sent = handler.sendMessage(m);
						if (!sent) {
							Logger.error("Imported data message not sent");
						}
						// Reset so the next connection forwards only data that it uploaded itself.
						importReader=null;
						importFormat=null;
					}
				}
			} catch (Exception e) {
				// Reached after the IllegalStateException from a failed bind or an interrupted
				// sleep; the thread then ends.
				e.printStackTrace();
			} finally {
				Logger.debug("SyncServer shutting down");
				try {
					if (serverSocket!=null) serverSocket.close();
				} catch (Exception e) {
				}
			}
		}

		private class ExportRequestHandler implements HttpRequestHandler {

			/**
			 * Matches by prefix, so "/export.xml?x=1" is served too; any other URI gets 404 with
			 * no body.
			 */
			private void handleGet(final HttpRequest request, final RequestLine requestLine, final HttpResponse response, final HttpContext context) throws IOException {
				String uri = requestLine.getUri();
				Logger.verbose("checking URI:"+uri);
				if (uri.startsWith("/export.xml")) {
					Logger.debug("Request for known resource: "+uri);
					StringEntity body = new StringEntity(exportSource.export(),"UTF-8");
					body.setContentType("text/xml; charset=UTF-8");
					response.setStatusCode(HttpStatus.SC_OK);
					response.setEntity(body);
				} else {
					Logger.verbose("Request for unexpected resource: "+uri);
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				}
			}

			/**
			 * First scans for a Content-Disposition line naming one of the two known file names to
			 * pick the format, then skips to the first empty line that ends that part's headers.
			 * For example, the lines "--b", a Content-Disposition naming syncFile.ynab4, a
			 * Content-Type line and "" give format 1001, with the reader left at the file data.
			 */
			private void handlePost(final HttpRequest request, final RequestLine requestLine, final HttpResponse response, final HttpContext context) throws IOException {
				if (request instanceof HttpEntityEnclosingRequest) {
					HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
					BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);

					BufferedReader r = new BufferedReader(new InputStreamReader(bufferedEntity.getContent(), TextUtils2.UTF8));
					String s;
					// Format codes passed to the handler: 1000 = YNAB3, 1001 = YNAB4
					while ( (s=r.readLine())!= null) {
						if (s.startsWith("Content-Disposition") && s.contains("syncFile.ynab3")) {
							importFormat = 1000;
							break;
						}
						if (s.startsWith("Content-Disposition") && s.contains("syncFile.ynab4")) {
							importFormat = 1001;
							break;
						}
					}
					// If no file name matched, the scan above already hit end of stream, so s
					// stays null here and the request gets 400.
					do {
						s=r.readLine();
					} while (s!=null && s.length()!=0);

					if (s!=null) {
						//Now wrap the rest of the entity
						Logger.debug("Received expected POST data: "+requestLine.getUri());
						importReader = r;
						StringEntity body = new StringEntity("<html><body><h1>" +
								"You have been served by YNAB for Android</h1></body></html>");
						body.setContentType("text/html; charset=UTF-8");
						response.setStatusCode(HttpStatus.SC_OK);
						response.setEntity(body);
					} else {
						response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
					}
				} else {
					response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				}
			}

			/**
			 * Passes if any Authorization header holds Basic credentials that split into exactly
			 * two parts: the fixed user name from the code and the configured password. A password
			 * containing ':' splits into more than two parts and is rejected. A bad header or
			 * decode error falls into the catch and leaves the result false.
			 */
			private boolean isAuthorized(final HttpRequest request) {
				boolean authorized = false;

				try {
					Header[] authHeaders = request.getHeaders("Authorization");
					for (Header authHeader : authHeaders) {
						String s = authHeader.getValue();
						if (s.startsWith("Basic")) {
							String userPassEnc = s.replace("Basic", "").trim();
							String authString = new String(Base64.decode(userPassEnc, Base64.DEFAULT));
							String[] userPassArray = authString.split(":");
							if (userPassArray.length == 2) {
								String username = userPassArray[0];
								String password = userPassArray[1];

								if (username.equals("mYnab") && password.equals(SyncLoop.this.password)) {
									authorized = true;
								}
							}
						}
					}
				} catch (Exception e) {
					//no auth header - not authorized!
				}

				return authorized;
			}

			/**
			 * Credentials are checked before the method, so an unauthenticated request gets 401
			 * plus a Basic challenge whatever its method. An authorised method other than GET or
			 * POST throws MethodNotSupportedException, which HttpService turns into an error
			 * response.
			 */
			@Override
			public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

				RequestLine requestLine = request.getRequestLine();

				// Locale.ENGLISH keeps upper-casing the same on every device locale, for example a
				// Turkish one, where "i" would otherwise become a dotted capital.
				String method = requestLine.getMethod().toUpperCase(Locale.ENGLISH);
				response.addHeader("Accept-Ranges", "bytes");
				response.addHeader("Connection", "close");

				if (isAuthorized(request)) {
					if (method.equals("GET")) {
						handleGet(request, requestLine, response, context);
					} else if (method.equals("POST")) {
						handlePost(request, requestLine, response, context);
					} else {
						throw new MethodNotSupportedException(method + " method not supported");
					}
				} else {
					//request username and password
					response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
					response.addHeader("WWW-Authenticate", "Basic realm=\"YNAB for Android\"");
				}
			}
		}
	}
}
