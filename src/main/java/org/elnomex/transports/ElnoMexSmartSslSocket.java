/*
 * Wraps one SSL client socket and one SSL server listener behind begin/end pairs. Each begin call
 * packs its arguments into an async result and starts a dedicated thread that does the blocking
 * connect, send, receive or accept; the thread then marks the result completed or failed, and the
 * matching end call hands the result back and returns the recorded count or socket. Factories are
 * built from JKS key and trust store files, so setSSLClientParams must run before beginConnect and
 * setSSLServerParams before bindAndListen. All worker threads share the _client and _listener
 * fields of the enclosing instance.
 */
package org.elnomex.transports;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.internalutils.Utils;
import org.elnomex.tools.ElnoMexAsyncResult;

/**
 * Class use to encapsulate a Java Socket for SSL connection. 
 * Provides most common Socket methods
 *
 */
public class ElnoMexSmartSslSocket {
	
	/**
	 * Server-side listener, created only by bindAndListen and closed by either close method.
	 */
	SSLServerSocket _listener;
	/**
	 * The single connected socket: either passed to the constructor or replaced by each successful
	 * connecting thread; send, receive, shutdown and close all act on it.
	 */
	SSLSocket _client;
	/**
	 * Built by setSSLServerParams and required by bindAndListen.
	 */
	SSLServerSocketFactory _ssfServer;
	/**
	 * Built by setSSLClientParams; beginConnect refuses to start while it is null.
	 */
	SSLSocketFactory _ssfClient;
	
	/**
	 * Path of a JKS file opened in getKeyManagers, whose password in _keyStorePass unlocks both
	 * the store and its keys.
	 */
	String _keyStore;
	
	String _keyStorePass;
	String _trustStore;
	String _trustStorePass;
	/**
	 * When non-null, the client factory wraps each X509 key manager so only this alias can be
	 * offered as the client certificate.
	 */
	String _certificateAlias;
	/**
	 * Copied onto the listener in bindAndListen, so changing it afterwards does not affect a
	 * listener that already exists.
	 */
	boolean _needClientAuth;
	/**
	 * Registered on each client socket before its handshake starts.
	 */
	HandshakeCompletedListener _clientCompletedHandshakeCallback;
	/**
	 * Registered on each socket returned by the listener.
	 */
	HandshakeCompletedListener _serverCompletedHandshakeCallback;
	
	public ElnoMexSmartSslSocket()
	{
		// Leaves _client null, so the address and available getters throw until a connect
		// completes.
		this(null);
	}
	//construct a socket based on an existing SSLSocket
	public ElnoMexSmartSslSocket( SSLSocket socket)
	{
		_client = socket;
	}
	public SSLSocket getSocket()
	{
		return _client;
	}
	public void setKeyStore(String value)
	{
		_keyStore = value;
	}
	public String getKeyStore()
	{
		return _keyStore;
	}
	public void setKeyStorePass(String value)
	{
		_keyStorePass = value;
	}
	public void setTrustStore(String value)
	{
		_trustStore = value;
	}
	public String getTrustStore()
	{
		return _trustStore;
	}
	public void setTrustStorePass(String value)
	{
		_trustStorePass = value;
	}
	public void setCertificateAlias(String value)
	{
		_certificateAlias = value;
	}
	public boolean isNeedClientAuth() 
	{
		return _needClientAuth;
	}
	public void setNeedClientAuth(boolean value) 
	{
		_needClientAuth = value;
	}
	/**
	 * Stores the client settings and builds _ssfClient at once, so the store files are read here
	 * and a load error comes out of this call rather than out of beginConnect.
	 */
	public void setSSLClientParams(String keyStore, String keyStorePass, String trusStore, String trusStorePass, String alias, HandshakeCompletedListener handShakeCompleted) throws Exception
	{
		if( Utils.isNullOrEmpty(keyStore) == false &&
			Utils.isNullOrEmpty(keyStorePass) == false )
		{
			_keyStore =  keyStore;
			_keyStorePass =  keyStorePass;
			_trustStore = trusStore;
			_trustStorePass = trusStorePass;
			_certificateAlias = alias;
			_clientCompletedHandshakeCallback = handShakeCompleted;
			
			_ssfClient = getSSLSocketFactory();
		}
		else
		{
			// When Utils.isNullOrEmpty reports either value, no field is stored and the existing
			// factory is kept.
			throw new NullPointerException("keyStore or keyStorePassword is null");
		}
	}
	
	/**
	 * Stores the server settings and builds _ssfServer at once, so store files are read and
	 * checked here.
	 */
	public void setSSLServerParams(String keyStore, String keyStorePass, String trusStore, String trusStorePass, boolean needClientAuth, HandshakeCompletedListener handShakeCompleted) throws Exception
	{
		if( Utils.isNullOrEmpty(keyStore) == false &&
			Utils.isNullOrEmpty(keyStorePass) == false )
		{
			_keyStore =  keyStore;
			_keyStorePass =  keyStorePass;
			_trustStore = trusStore;
			_trustStorePass = trusStorePass;
			_needClientAuth = needClientAuth;
			_serverCompletedHandshakeCallback = handShakeCompleted;
				
			_ssfServer = getSSLServerSocketFactory();
		}
		else
		{
			// When Utils.isNullOrEmpty reports either value, no field is stored and the existing
			// factory is kept.
			throw new NullPointerException("keyStore or keyStorePassword is null");
		}
	}
	
	

	//getter passthrough for the underlying socket
	public SocketAddress getLocalSocketAddress()
	{
		if(_client == null)
		{
			throw new NullPointerException("SSLSocket is null");
		}
		return _client.getLocalSocketAddress();
	}
	//getter passthrough for the underlying socket
	public SocketAddress getRemoteSocketAddress()
	{
		if(_client == null)
		{
			throw new NullPointerException("SSLSocket is null");
		}
		return _client.getRemoteSocketAddress();
	}
	//return the available amount of data
	public int getAvailable() throws Exception
	{
		if(_client == null)
		{
			throw new NullPointerException("SSLSocket is null");
		}
		// Returns what the input stream reports as readable without blocking.
		return _client.getInputStream().available();
	}
	
	/**
	 * Only the first entry of ipAddress is used; an empty array throws
	 * ArrayIndexOutOfBoundsException here, before any thread starts. The target address travels to
	 * the connecting thread in the result's tag.
	 */
	public IAsyncResult beginConnect(InetAddress[] ipAddress, int port, IAsyncCallback callback, Object state) throws IOException
	{
		if( _ssfClient == null)
		{
			throw new NullPointerException("SSLSocketFactory is null");
		}
		
		ElnoMexAsyncResult asynResult = new ElnoMexAsyncResult(callback, state);
		asynResult.setTag(new InetSocketAddress(ipAddress[0], port));
		ConnectingThread thread = new ConnectingThread(asynResult);
		thread.start();
		
		return asynResult;
	}
	/**
	 * Passes the result to ElnoMexAsyncResult.end, where the caller collects what the connecting
	 * thread recorded with completed or failed.
	 */
	public void endConnect(IAsyncResult asyncResult) throws Exception 
	{
		ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(asyncResult);
		sar.end();
	}

	/**
	 * Opens the TCP connection, turns on host name checking, attaches the client handshake
	 * listener and forces the handshake, so a certificate problem fails the result instead of
	 * surfacing on the first send or receive.
	 */
	protected class ConnectingThread extends Thread
	{
		final IAsyncResult _asynResult;
		
		private ConnectingThread(ElnoMexAsyncResult asynResult)
		{
			_asynResult = asynResult;
		}
		
		public void run()
		{
			Exception exp = null;
			ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(_asynResult);
			try
			{
				InetSocketAddress isa = (InetSocketAddress)sar.getTag();
				// Writes the shared _client field of the enclosing instance, which later sends and
				// receives use.
				_client = (SSLSocket) _ssfClient.createSocket(isa.getAddress(), isa.getPort());
				SSLParameters sslParameters = _client.getSSLParameters();
				// With the HTTPS algorithm the handshake also checks that the server certificate
				// matches the connected host.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				_client.setSSLParameters(sslParameters);
				// The listener must be added before startHandshake, or it would miss this
				// handshake's completion event.
				if(_clientCompletedHandshakeCallback != null)
				{
					_client.addHandshakeCompletedListener(_clientCompletedHandshakeCallback);
				}
				_client.startHandshake();
			}
			catch ( Exception ex)
			{
				exp = ex;
			}
			finally
			{
				// Exactly one of failed or completed runs, whether the try block finished or
				// threw.
				if(exp != null)
				{
					sar.failed(exp);
				}
				else
				{
					sar.completed();
				}
			}
		}
	}
	
	/**
	 * Carries a send request: type picks between the single-array fields (buffer, offset, size)
	 * and the buffers list, and sentBytes holds the count that endSend returns.
	 */
	protected class SendAsyncResult extends ElnoMexAsyncResult
	{
		public SendAsyncResult(int aType, IAsyncCallback asyncCallback, Object asyncState)
		{
			super(asyncCallback, asyncState, null);
			type = aType;
			sentBytes = 0;
		}
		int type;
		byte [] buffer;
		int offset;
		int size;
		List<byte[]> buffers;
		 
		int sentBytes;  
	}
	
	/**
	 * Values for SendAsyncResult.type, set by the two beginSend overloads.
	 */
	private final int BYTE_BUFFER = 0;
	private final int LIST_BYTE_BUFFER = 1;
	
	/**
	 * Sends size bytes of buffer from offset on a new thread; with no socket set, the
	 * NullPointerException is caught and the result is marked failed.
	 */
	public IAsyncResult beginSend(byte[] buffer, int offset, int size, IAsyncCallback callback, Object state)
	{
		SendAsyncResult asynResult = new SendAsyncResult(BYTE_BUFFER, callback, state);
		asynResult.buffer = buffer;
		asynResult.offset = offset;
		asynResult.size = size;
		
		SendingThread thread = new SendingThread(asynResult);
		thread.start();
		
		return asynResult;
	}
	/**
	 * Writes each array whole, in list order, flushing after each; arrays of 10 and 5 bytes give
	 * sentBytes 15.
	 */
	public IAsyncResult beginSend(List<byte[]> buffers, IAsyncCallback callback, Object state)
	{
		SendAsyncResult asynResult = new SendAsyncResult(LIST_BYTE_BUFFER, callback, state);
		asynResult.buffers = buffers;
		
		SendingThread thread = new SendingThread(asynResult);
		thread.start();
		
		return asynResult;
	}
	/**
	 * Returns the byte total recorded by the sending thread; the cast requires a result created by
	 * one of this class's beginSend methods.
	 */
	public int endSend(IAsyncResult asyncResult) throws Exception
	{
		ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(asyncResult);
		sar.end();
	
		return ((SendAsyncResult)sar).sentBytes;
		
	}
	protected class SendingThread extends Thread
	{
		SendAsyncResult _asynResult;
		
		private SendingThread(ElnoMexAsyncResult asynResult)
		{
			_asynResult = (SendAsyncResult) asynResult;
		}
		
		public void run()
		{
			Exception exp = null;
			SendAsyncResult sar = (SendAsyncResult) ElnoMexAsyncResult.getFrom(_asynResult);
			try
			{
				if( sar.type == BYTE_BUFFER)
				{
					_client.getOutputStream().write(sar.buffer, sar.offset, sar.size);
					_client.getOutputStream().flush();
					
					// Write either sends all requested bytes or throws, so size is reported as
					// sent.
					sar.sentBytes = sar.size;
				}
				else if(sar.type == LIST_BYTE_BUFFER )
				{
					for(byte[] item : sar.buffers)
					{
						_client.getOutputStream().write(item, 0, item.length );
						_client.getOutputStream().flush();
						
						// If a later array throws, sentBytes keeps the total of the arrays already
						// written, but the result is marked failed.
						sar.sentBytes += item.length;
					}
				}
			}
			catch ( Exception ex)
			{
				exp = ex;
			}
			finally
			{
				if(exp != null)
				{
					sar.failed(exp);
				}
				else
				{
					sar.completed();
				}
			}
		}
	}
	
	/**
	 * Carries a receive request and the byte count returned by read.
	 */
	protected class ReceiveAsyncResult extends ElnoMexAsyncResult
	{
		public ReceiveAsyncResult(IAsyncCallback asyncCallback, Object asyncState)
		{
			super(asyncCallback, asyncState, null);
		}
		byte [] buffer;
		int offset;
		int size;
		int receivedBytes;
	}
	
	/**
	 * Starts one read of at most size bytes into buffer at offset; it does not wait for all size
	 * bytes to arrive.
	 */
	public IAsyncResult beginReceive(byte[] buffer, int offset, int size, IAsyncCallback callback, Object state)
	{
		ReceiveAsyncResult asynResult = new ReceiveAsyncResult(callback, state);
		asynResult.buffer = buffer;
		asynResult.offset = offset;
		asynResult.size = size;
		
		RecievingThread thread = new RecievingThread(asynResult);
		thread.start();
		
		return asynResult;
	}
	public int endReceive(IAsyncResult asyncResult) throws Exception
	{
		ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(asyncResult);
		sar.end();
	
		return ((ReceiveAsyncResult)sar).receivedBytes;
		
	}
	protected class RecievingThread extends Thread
	{
		ReceiveAsyncResult _asynResult;
		
		private RecievingThread(ElnoMexAsyncResult asynResult)
		{
			_asynResult = (ReceiveAsyncResult) asynResult;
		}
		public void run()
		{
			Exception exp = null;
			ReceiveAsyncResult sar = (ReceiveAsyncResult) ElnoMexAsyncResult.getFrom(_asynResult);
			try
			{
				// A single read: it may return fewer bytes than size, and returns -1 at end of
				// stream, which endReceive passes on unchanged.
				sar.receivedBytes = _client.getInputStream().read(sar.buffer, sar.offset, sar.size);
			}
			catch ( Exception ex)
			{
				exp = ex;
			}
			finally
			{
				if(exp != null)
				{
					sar.failed(exp);
				}
				else
				{
					sar.completed();
				}
			}
			
		}
	}
	
	/**
	 * Blocking counterpart of beginReceive with the same single-read rules, using the current
	 * _client directly.
	 */
	public int receive(byte[] buffer, int offset, int size) throws IOException
	{
		return _client.getInputStream().read(buffer, offset, size);
	}
	
	//shoutdowns internal stream(s), if any
	public void shutdown()
	{
		// Closes the client's input stream, then its output stream, ignoring IOException; the
		// listener is left open.
		if(_client != null)
		{
			try 
			{
				_client.getInputStream().close();
				_client.getOutputStream().close();
			} 
			catch (IOException ex)
			{
			}
		}
		if(_listener != null)
		{
		}
		
	}
	
	//closes the connection, if any
	public void close(int timeout)
	{
		if(_client != null)
		{
			try 
			{
				// SO_LINGER with timeout seconds makes close block for up to that long while
				// unsent data drains.
				_client.setSoLinger(true, timeout);
				_client.close();
			} 
			catch (IOException ex)
			{
			}
		}
		if(_listener != null)
		{
			try 
			{
				_listener.close();
			} 
			catch (IOException ex)
			{
			}
		}
	}
	/**
	 * Closes with the socket's current linger setting; each close has its own try, so a failure on
	 * the client still lets the listener close.
	 */
	public void close()
	{
		if(_client != null)
		{
			try 
			{
				_client.close();
			} 
			catch (IOException ex)
			{
			}
		}
		if(_listener != null)
		{
			try 
			{
				_listener.close();
			} 
			catch (IOException ex)
			{
			}
		}
	}
	/**
	 * Requires setSSLServerParams first, then rebuilds the server factory from the current fields,
	 * so store settings changed since then take effect here. Binds to the port and address of
	 * endPoint, with listenBacklog as the pending-connection queue length.
	 */
	void bindAndListen(InetSocketAddress endPoint, int listenBacklog) throws IOException, GeneralSecurityException
	{
		if(_ssfServer == null)
		{
			throw new NullPointerException("SSLServerSocketFactory is null");
		}
		
		_ssfServer = getSSLServerSocketFactory();
		_listener = (SSLServerSocket) _ssfServer.createServerSocket(endPoint.getPort(), listenBacklog, endPoint.getAddress());
		// Set on the listener so sockets it returns demand a client certificate when true.
		_listener.setNeedClientAuth(_needClientAuth);
	}
	
	/**
	 * Accepts one connection per call; call again for each further connection.
	 */
	IAsyncResult beginAccept(IAsyncCallback callback, Object state)
	{
		ElnoMexAsyncResult asynResult = new ElnoMexAsyncResult(callback, state);
		AcceptingThread thread = new AcceptingThread(asynResult);
		thread.start();
		return asynResult;
	}
	/**
	 * Returns the socket that the accepting thread stored in the tag, which stays null when accept
	 * threw.
	 */
	SSLSocket endAccept(IAsyncResult asyncResult) throws Exception
	{
		ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(asyncResult);
		sar.end();
		
		return (SSLSocket)sar.getTag();
	}
	protected class AcceptingThread extends Thread
	{
		private  class ServerHandshakeCompleted implements HandshakeCompletedListener
		{
			public ServerHandshakeCompleted()
			{

			}
			@Override
			public void handshakeCompleted(HandshakeCompletedEvent hce)
			{
			}
			
		}
		private final ElnoMexAsyncResult _asynResult;
		
		private AcceptingThread(ElnoMexAsyncResult asynResult)
		{
			_asynResult = asynResult;
		}
		public void run()
		{
			SSLSocket newSocket = null;
			Exception exp = null;
			
			try
			{
				newSocket = (SSLSocket)_listener.accept();
				// The returned socket has not done its handshake yet, so a listener added here
				// still sees the first handshake.
				if( _serverCompletedHandshakeCallback != null)
				{
					newSocket.addHandshakeCompletedListener(_serverCompletedHandshakeCallback);
				}
			}
			catch ( Exception ex)
			{
				exp = ex;
			}
			finally
			{
				// The tag is set before completed or failed, so the socket is in place before the
				// result is marked done.
				ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(_asynResult);
				sar.setTag(newSocket);
				if(exp != null)
				{
					sar.failed(exp);
				}
				else
				{
					sar.completed();
				}
			}
		}
	}
	
	/**
	 * Builds a client factory: key managers always come from the key store, trust managers only
	 * when a trust store path is set, otherwise the context uses its default trust.
	 */
	protected SSLSocketFactory getSSLSocketFactory() 
		throws IOException, GeneralSecurityException
	{
		KeyManager[] kms = getKeyManagers();
		TrustManager[] tms = null;
		
		if( Utils.isNullOrEmpty(_trustStore) == false)
		{
			tms = getTrustManagers();
		}
		if( _certificateAlias != null)
		{
			// Only X509 key managers are wrapped; any other kind passes through unchanged.
			for( int i = 0; i < kms.length; i++ ) 
			{
				if( kms[i] instanceof X509KeyManager )
				{
					kms[i] = new AliasForcingKeyManager( (X509KeyManager)kms[i], _certificateAlias );
				}
			}
		}

		SSLContext context = SSLContext.getInstance("SSL");
		// A null trust manager array makes the context use the default installed trust managers,
		// and a null SecureRandom the default source.
		context.init(kms, tms, null);
		SSLSocketFactory ssf = context.getSocketFactory();
		return ssf;
	}
	/**
	 * Builds a server factory the same way but without alias forcing, so the server certificate is
	 * chosen by the base key manager.
	 */
	private SSLServerSocketFactory getSSLServerSocketFactory() 
		throws IOException, GeneralSecurityException 
	{
		TrustManager[] tms = null;
		if( Utils.isNullOrEmpty(_trustStore) == false)
		{
			tms = getTrustManagers();
		}
		KeyManager[] kms = getKeyManagers();

		SSLContext context = SSLContext.getInstance("SSL");
		context.init(kms, tms, null);
		return context.getServerSocketFactory();
	}

	/**
	 * Loads the file at _trustStore as a JKS store with _trustStorePass, which must be non-null,
	 * and returns the default-algorithm trust managers built from it.
	 */
	protected TrustManager[] getTrustManagers() 
			throws IOException, GeneralSecurityException 
	{
		// First, get the default TrustManagerFactory
		String alg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);
		FileInputStream fis = new FileInputStream(_trustStore);
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(fis, _trustStorePass.toCharArray());
		fis.close();
		tmFact.init(ks);

		// And now get the TrustManagers
		TrustManager[] tms = tmFact.getTrustManagers();

		return tms;
	}

	/**
	 * The same password unlocks the store file and each private key in it, so a key protected by a
	 * different password makes init fail.
	 */
	protected KeyManager[] getKeyManagers() 
			throws IOException, GeneralSecurityException 
	{
		// First, get the default KeyManagerFactory
		String alg = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);

		FileInputStream fis = new FileInputStream(_keyStore);
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(fis, _keyStorePass.toCharArray());
		fis.close();

		kmFact.init(ks, _keyStorePass.toCharArray());

		KeyManager[] kms = kmFact.getKeyManagers();
		return kms;
	}

	/**
	 * Wraps another X509 key manager and overrides only client alias selection; every other call
	 * is delegated unchanged.
	 */
	private class AliasForcingKeyManager implements X509KeyManager 
	{
		X509KeyManager baseKM = null;
		String alias = null;
		
		public AliasForcingKeyManager( X509KeyManager keyManager, String alias )
		{
			baseKM = keyManager;
			this.alias = alias;
		}
		
		/**
		 * Returns the configured alias only if the base manager lists it as a client alias for at
		 * least one requested key type; otherwise null, so no client certificate is offered. E.g.
		 * keyType [RSA, EC] with the alias listed only under EC: the RSA lookup misses, the EC
		 * lookup matches, and the alias is returned.
		 */
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) 
		{
			boolean aliasFound = false;
			
			for( int i = 0; (i < keyType.length) && !aliasFound; i++ )
			{
				String[] validAliases = baseKM.getClientAliases( keyType[i], issuers );
				if( validAliases != null ) 
				{
					for( int j = 0; (j < validAliases.length) && !aliasFound; j++ )
					{
						// aliasFound stops both loops at the first match.
						if( validAliases[j].equals( alias )) 
						{
							aliasFound = true;
						}
					}
				}
			}
			
			if( aliasFound ) 
			{
				return alias;
			} else 
			{
				return null;
			}
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) 
		{
			return baseKM.chooseServerAlias( keyType, issuers, socket );
		}

		public X509Certificate[] getCertificateChain(String alias) 
		{
			return baseKM.getCertificateChain( alias ); 
		}

		public String[] getClientAliases(String keyType, Principal[] issuers) 
		{
			return baseKM.getClientAliases( keyType, issuers ); 
		}

		public PrivateKey getPrivateKey(String alias) 
		{
			return baseKM.getPrivateKey( alias ); 
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) 
		{
			return baseKM.getServerAliases( keyType, issuers ); 
		}
	}
}
