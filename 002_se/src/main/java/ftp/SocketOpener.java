/*
 * Opens a TCP socket on a helper daemon thread so that the caller can bound how long the connect
 * may block. Each constructor fixes the target address in a SocketFactory. makeSocket(timeout)
 * runs that factory on the thread and waits up to timeout milliseconds. It then returns the
 * socket, rethrows the thread's IOException, or reports a timeout.
 */
package ftp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Create sockets with timeout.
 */
public class SocketOpener {

	SocketFactory socketFactory;
	Socket socket;
	IOException ioexception;

	public
	SocketOpener(final InetAddress addr, final int port, final InetAddress localAddr, final int localPort){
		socketFactory = new SocketFactory() {
			public Socket makeSocket() throws IOException {
				return new Socket(addr, port, localAddr, localPort);
			}
		};
	}

	public
	SocketOpener(final String host, final int port, final InetAddress localAddr, final int localPort){
		socketFactory = new SocketFactory() {
			public Socket makeSocket() throws IOException {
				return new Socket(host, port, localAddr, localPort);
			}
		};
	}

	public
	SocketOpener(final InetAddress addr, final int port){
		socketFactory = new SocketFactory() {
			public Socket makeSocket() throws IOException {
				return new Socket(addr, port);
			}
		};
	}

	public
	SocketOpener(final String host, final int port){
		socketFactory = new SocketFactory() {
			public Socket makeSocket() throws IOException {
				return new Socket(host, port);
			}
		};
	}

	public synchronized Socket
	makeSocket(long timeout) throws IOException {
		// Results come back through these shared fields, so they are reset before each attempt;
		// the synchronized method keeps two attempts from sharing them.
		socket = null;
		ioexception = null;
		Thread socketThread = new Thread(){
			public void run(){
				try {
					Socket s = socketFactory.makeSocket();
					// A socket that connects after the caller gave up is closed, not kept.
					synchronized (this){
						if (isInterrupted())
							s.close();
						else
							socket = s;
					}
				} catch (IOException e){
					ioexception = e;
				}
			}
		};
		socketThread.setName("MakeSocketThread");
		socketThread.setDaemon(true);
		socketThread.start();
		try {
			// A timeout of 0 waits without limit, as Thread.join defines; an interrupt of the
			// caller is swallowed and ends the wait like a timeout.
			socketThread.join(timeout);
		} catch (InterruptedException e){}
		synchronized (socketThread){
			// The interrupt is sent under the same lock the thread checks, so the thread has
			// either stored its socket before this point or will see the flag and close it.
			socketThread.interrupt();
		}
		// A failed connect is reported as its own IOException in preference to a timeout.
		if (ioexception != null)
			throw ioexception;
		if (socket == null)
			throw new InterruptedIOException("Operation timed out");
		return socket;
	}

	interface SocketFactory {
		public Socket makeSocket() throws IOException;
	}
}
