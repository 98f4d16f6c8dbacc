package com.welvavex.mobile.network;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ApplicationEventListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Runs the whole request on its own thread. Status moves from IDLE through OPENING, SENDING and
 * WAITING_FOR_SERVER to RECEIVING and SUCCESS. ERROR and CANCELLED are final: every later
 * transition re-checks them under statusLock and gives up.
 */
public abstract class NetworkRequest extends Thread implements NetworkIOListener, ApplicationEventListener {
	
	// class level public constants
	public static final int MAX_CHUNK_SIZE = 4096;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_OPENING = 1;
	public static final int STATUS_SENDING = 2;
	public static final int STATUS_WAITING_FOR_SERVER = 3;
	public static final int STATUS_RECEIVING = 4;
	public static final int STATUS_ERROR = 5;
	public static final int STATUS_SUCCESS = 6;
	public static final int STATUS_CANCELLED = 7;
	
	public static Hashtable PROGRESS_REQUST_PARMS = new Hashtable();
	static { PROGRESS_REQUST_PARMS.put( "progress", "true" ); }
	
	protected boolean redirection;
	
	// class level protected constants and variables
	protected Timer watchdogTimer;
	protected byte[] input, output;
	protected NetworkIOListener listener;
	protected Object statusLock = new Object();	
	protected int status;
	protected int openTimeout = 18000, sendIdleTimeout = 120000, serverProcessingIdleTimeout=120000, receiveIdleTimeout = 120000;
	protected int maxTimeout = 180000;
	protected boolean isActive = false;
	protected Exception exception = null;
	protected String readData = null;
	protected String server;
	protected int outBytes = 0, inBytes = 0, chunkSize=255, totalBytes;
	protected String redirectionLocation;
	protected InputStream inputStream;
	private boolean done;
	private boolean completeNotified;
	protected NetworkRequest networkRequest;
	
	// constructor: create a new network request of the server, reading from the given input stream
	public NetworkRequest(String server, InputStream stream, final NetworkIOListener listener) {
		super("NetworkRequestThread"); //$NON-NLS-1$
		this.server = server;
		this.inputStream = stream;
		this.listener = listener;
		this.status = STATUS_IDLE;
		this.totalBytes = 0;
		this.inBytes = 0;
		this.outBytes = 0;
		watchdogTimer = new Timer();
		redirection = true;
	}
	
	protected NetworkRequest(String server, byte[] input, final NetworkIOListener listener) {
		this.server = server;
		this.input = input;
		this.listener = listener;
		this.status = STATUS_IDLE;
		this.totalBytes = 0;
		this.inBytes = 0;
		this.outBytes = 0;
		watchdogTimer = new Timer();
		if(ConfigurationManager.platform.get().equals("brew")){ //$NON-NLS-1$
			maxTimeout = 18000;
		}
		networkRequest=this;
	}

    // constructor: create a new network request to a redirection location given an array of input bytes
    protected NetworkRequest(String redirectionLocation, boolean redirection,
            byte[] input, final NetworkIOListener listener) {
        this(null, input, listener);
        this.redirectionLocation = redirectionLocation;
        this.redirection = true;
    }
	

	// set the input
	public void setInput(byte[] input) {
		this.input = input;
	}
	
	// watchdog function that checks for idle connections
	// if the connection remains idle, cleans up and calls OnComplete in specified listener
	private void StartWatchDog(final int requestStatus, long millis) {
		// A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it. This also
		// leaves at most one watchdog pending.
		if ((watchdogTimer != null)) {
			watchdogTimer.cancel();
			watchdogTimer = new Timer();
		}
		if(millis > this.maxTimeout)
			millis = this.maxTimeout;
		// The watchdog keeps a snapshot of totalBytes so processTimeout can tell progress from
		// idleness. Delays are capped by maxTimeout: a receiveIdleTimeout of 300000 still fires
		// after 180000, or 18000 on brew with the byte[] constructor.
		watchdogTimer.schedule(new TimeoutWatchdog(
					this, requestStatus, totalBytes, (int)millis),
					millis);

	}	
	
	// cancel the current network request, immediately
	public void cancel() {
		synchronized(statusLock) {
			if (!isCanceledOrErrorFound()) {
				status = STATUS_CANCELLED;
				cleanUp();
			}
		}
	}

	// this method checks if the current status is cancelled or errored
	protected boolean isCanceledOrErrorFound() {
		// Monitors are reentrant, so callers already holding statusLock can use this.
		synchronized(statusLock) {
			return status==STATUS_ERROR || status==STATUS_CANCELLED;
		}
	}
	/**
	 * Event type 3 cancels a running request. Registration only happens on brew.
	 */
	public void appEvent(int eventType) {
		if (eventType == 3
				&& this.isAlive()) {
			cancel();
			Application.removeEventListener(this);
		}
	}
	
	public void run() {
		
		if (Application.getInstance() != null)
			Application.getInstance().onNetworkRequest();
		
		if (ConfigurationManager.platform.get().equalsIgnoreCase("brew")){
			Application.registerEventListener(this);
		}
		
		// Returning here is outside the try, so onNetworkComplete is not called.
		if(this.isCanceledOrErrorFound()){
			watchdogTimer.cancel();
			Application.removeEventListener(this);
			notifyComplete();
			return;
		}
		
		// set default listener
		if(listener == null){
			listener = this;
		}
		
		// first, open
		try{
			
			synchronized(statusLock) {
				if(isCanceledOrErrorFound()) {
					return;
				}
				status = STATUS_OPENING;
			}
			
			StartWatchDog(STATUS_OPENING, openTimeout);			

            int connect_failures = 0;
            // Tries the connection up to three times and rethrows the third failure, which ends as
            // STATUS_ERROR. One opening watchdog covers all attempts, not each one.
            while (true) {
                try {
                    openConnection();
                    break;
                } catch (NetworkFailureException nfe) {
                    if (++connect_failures >= 3)
                        throw nfe;
                }
            }
			
			synchronized(statusLock) {
				if(isCanceledOrErrorFound()) {
					return;
				}
				status = STATUS_SENDING;
			}
			
			StartWatchDog(STATUS_SENDING, sendIdleTimeout);


			// now, send
			if(this.isCanceledOrErrorFound()){
				return;
			}else{
				writeData();
			}
			
			synchronized(statusLock) {
				if(isCanceledOrErrorFound()) {
					return;
				}
				status = STATUS_WAITING_FOR_SERVER;
			}
			
			StartWatchDog(STATUS_WAITING_FOR_SERVER, serverProcessingIdleTimeout);
			
			if(this.isCanceledOrErrorFound()){
				return;
			}
			// next, receive, if we get data before the a response is returned,
			// switch to recieving status automatically
			synchronized(statusLock) {
				if(isCanceledOrErrorFound()) {
					return;
				}
				status = STATUS_WAITING_FOR_SERVER;
			}
			
			// Implementations may call moveToRecievingStatus on the first byte, which swaps the
			// waiting watchdog for the receive watchdog.
			output = readData();
			
			// receiving done. check to make sure we havent cancelled or errored
			// during the process
			if(this.isCanceledOrErrorFound()){
				return;
			}else{
				// if not, we're successful and done. clean up and 
				// mark complete
				synchronized(statusLock) {
					if(isCanceledOrErrorFound()) {
						return;
					}
					status = STATUS_SUCCESS;
				}
				
				cleanUp();
			}
		}catch(OutOfMemoryError oome){
			// ERROR is only set if nothing else ended the request first, so a timeout or cancel
			// keeps its own status and exception. Only the message of the throwable is kept.
			if(!isCanceledOrErrorFound()) {
				synchronized(statusLock) {
					if(isCanceledOrErrorFound()) {
						return;
					}
					status = STATUS_ERROR;
				}
				exception = new Exception(oome.getMessage());
			}
		}catch(Throwable t){
			if(!isCanceledOrErrorFound()) {
				synchronized(statusLock) {
					if(isCanceledOrErrorFound()) {
						return;
					}
					status = STATUS_ERROR;
				}
				exception = new Exception(t.getMessage());
			}
		}finally{
			// mark complete
			watchdogTimer.cancel();
			try{
				notifyComplete();
			}catch(Throwable err){
				Debug.logException(err);
			}
			synchronized(statusLock) {
				if(status != STATUS_CANCELLED){
					cleanUp();
				}
			}
			Application.removeEventListener(this);
			if (Application.getInstance() != null)
				Application.getInstance().onNetworkComplete();
		}
	}

	/**
	 * With flag set, the caller blocks, polling every 250 ms until OnComplete. The given listener
	 * is replaced by this object, so it is not notified. Interrupts are ignored.
	 */
	public void start(boolean flag){
		if(flag){
			done = false;
			listener = this;
			start();
			while(!done){
				try {
					sleep(250);
				} catch (InterruptedException e) {
				}
			}
		}else{
			start();
		}					
	}
		
	public void OnComplete(NetworkRequest caller) {
		done = true;
	}

	private void notifyComplete() {
		synchronized(statusLock) {
			if (completeNotified) {
				return;
			}
			completeNotified = true;
		}
		if (listener != null) {
			listener.OnComplete(this);
		}
	}


	public void OnProgressUpdate(NetworkRequest caller, int progress) {
	}
	
	// methods the derived classes need to implement
	protected abstract void writeData() throws NetworkFailureException;
	protected abstract byte[] readData() throws NetworkFailureException;
	protected abstract void openConnection() throws NetworkFailureException;
	protected abstract void cleanUp();
							


	// output decoded as a String, or null if there is none
	public String getAsciiOutput() {
		// The bytes are decoded with the platform default charset.
		return ((getOutput()!=null)? new String(getOutput()) : null);
	}
	
	public Exception getException() {
		return exception;
	}
	
	public String getReadData(){
		return readData; 
	}
	
	public int getStatus() {
		return status;	
	}
	
	public byte[] getOutput() {
		return output;
	}
	
	public void clearOutput(){
		output = null;
	}

    public Vector getOutputLines() {
        Vector lines = new Vector();
        String ascOutput = getAsciiOutput();
        if (ascOutput != null) {
            // Splits on '\n' only, so a '\r' stays in the line. A trailing newline adds no empty
            // line: "a\nb\n" gives [a, b], while "a\n\nb" gives [a, "", b].
            StringBuffer o = new StringBuffer(getAsciiOutput());
            // split on lines

            while (true) {
                final int nlPos = o.toString().indexOf("\n"); //$NON-NLS-1$
                if (nlPos == -1)
                    break;
                char[] buf = new char[nlPos];
                o.getChars(0, nlPos, buf, 0);
                lines.addElement(new String(buf));
                o.delete(0, nlPos + 1);
            }
            if (o.length() > 0)
                lines.addElement(o.toString());
            return lines;
        } else
            return lines;
    }

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		// Only the upper bound is enforced. writeDataChunked needs a positive size to advance.
		this.chunkSize = chunkSize;
		// the chunk size is capped at MAX_CHUNK_SIZE
		if(chunkSize>MAX_CHUNK_SIZE)
			this.chunkSize=MAX_CHUNK_SIZE;
	}

	/**
	 * "moveToRecievingStatus" - advance status to receiving if the request is
	 * not already reporting as receiving
	 * 
	 * Used by devices that read byte by byte and need to advance the request
	 * from waiting to past it.
	 * 
	 */
	protected void moveToRecievingStatus() {
		synchronized(statusLock) {
			if(status != STATUS_RECEIVING) {
				StartWatchDog(STATUS_RECEIVING, receiveIdleTimeout);
				status = STATUS_RECEIVING;
			}
		}
	}
	
	/**
	 * Write data in chunks so large ammounts of data do not run out of memory
	 * 
	 * @param os
	 *            output stream to wrte data
 	 */
    protected void writeDataChunked(OutputStream os)
            throws NetworkFailureException {
        int bytesWritten = 0;
        int tmpOutPct = 0;
        // input must be non-null, and it is cleared afterwards, so a body is sent once. For
        // example, 600 bytes with chunk 255 go out as 255, 255 and 90, each flushed.
        while (bytesWritten < input.length) {
            int tmpOutBytesToSend = chunkSize;
            if (bytesWritten + tmpOutBytesToSend > input.length)
                tmpOutBytesToSend = input.length - bytesWritten;

            try {
                os.write(input, bytesWritten, tmpOutBytesToSend);
            } catch (IOException e) {
                throw new NetworkFailureException(ResourceManager
                        .getString("networkUnexpectedError") + " (MC1102)\n" + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            try {
                os.flush();
            } catch (IOException e) {
                throw new NetworkFailureException(ResourceManager
                        .getString("networkUnexpectedError") + " (MC1103)\n" + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            bytesWritten += tmpOutBytesToSend;
            outBytes += tmpOutBytesToSend;
            totalBytes += tmpOutBytesToSend;
            int tempPercent = (bytesWritten * 100) / input.length;
            if (tempPercent > tmpOutPct) {
                tmpOutPct = tempPercent;
            }
        }
        input = null;
    }
	
	/**
	 * read data in chunks so large ammounts of data do not run out of memory and not miss status
	 * @param is input stream to to read data from
	 * @return byte[] with the data read
	 * @throws NetworkFailureException
	 */
	protected byte[] readDataChunked(InputStream is) throws NetworkFailureException {
		

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int bytesReadCurrent;
		
		try {
			// read the first byte and switch to receiving status
			if ((bytesReadCurrent = is.read()) != -1) {
				moveToRecievingStatus();
				totalBytes++;
				inBytes++;
				data.write(bytesReadCurrent);
			}
			
			// read data
			// bytesReadCurrent == -1 means end of stream
			if(ConfigurationManager.Bugs.hasBrokenReadDataChunk.get()){
				while(( bytesReadCurrent = is.read()) != -1) {
					inBytes++;
					totalBytes++;
					data.write(bytesReadCurrent);
				}
			}else{
				byte[] inByteBuffer = new byte[chunkSize];
				while ((bytesReadCurrent = is.read(inByteBuffer)) != -1) {
					inBytes += bytesReadCurrent;
					totalBytes += bytesReadCurrent;
					data.write(inByteBuffer, 0, bytesReadCurrent);
				}
			}
		} catch(IOException e) {
			throw new NetworkFailureException(ResourceManager.getString("networkErrorReceivingData") + "  " + ResourceManager.getString("tryAgain") + " (MC1105)\n" + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		
		
		return data.toByteArray();
	}
	/**
	 * variant of readDataChunked that first reads a header line carrying
	 * the content length, then the rest of the stream
	 */
	protected byte[] readDataProgress(InputStream is) throws NetworkFailureException {

		
		StringBuffer header = new StringBuffer();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int lastKnownProgress = 0;
		long lastStatusUpdateStamp = System.currentTimeMillis() - 1000;
		int headerByte;
		int startBytes = totalBytes;
		try {
			//read header
			while((headerByte = is.read()) != -1) {
				// Only the first header byte moves the request to receiving.
				if(startBytes == totalBytes){
					moveToRecievingStatus();
				}
				totalBytes++;
				inBytes++;
				if ( (char) headerByte == '\n') {
				  break;
				}
				header.append((char) headerByte);
			}
		} catch(IOException e) {
			throw new NetworkFailureException(ResourceManager.getString("networkUnexpectedError") + " (MC1200)\n" + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		readData = header.toString();
		
		//extract content length
		Hashtable headerFields = new Hashtable();
		String _readHelper;
		// The header line must contain '?' followed by key=value pairs joined by '&'. For example,
		// "x?content-length=1200&progress=true" gives content-length 1200. A missing '?' or '='
		// throws here, and run turns that into STATUS_ERROR.
		Vector vctStr = TextUtil.split(header.toString(),"?");
		_readHelper = (String) vctStr.elementAt(1);
		vctStr  = TextUtil.split(_readHelper,"&");
		for(int i = 0; i< vctStr.size(); i++){
			Vector vec = TextUtil.split((String)vctStr.elementAt(i),"=");
			headerFields.put(vec.elementAt(0),vec.elementAt(1));
		}
		
		 int contentLength;
		 int bytesReadCurrent;
		 if (headerFields.containsKey("content-length")) //$NON-NLS-1$
			 {contentLength = Integer.parseInt((String) headerFields.get("content-length"));} //$NON-NLS-1$
		 else
			 throw new NetworkFailureException(ResourceManager.getString("missingContLngth")); //$NON-NLS-1$
		 
		 byte[] inByteBuffer = new byte[chunkSize];
		int respSize = 0;
		//read the rest of the stream
		try {
				while ((bytesReadCurrent = is.read(inByteBuffer)) != -1) {
					data.write(inByteBuffer, 0, bytesReadCurrent);
					totalBytes += bytesReadCurrent;
					inBytes += bytesReadCurrent;
					respSize += bytesReadCurrent;
					// For example, 600 of 1200 bytes gives 50. contentLength must be non-zero.
					// respSize * 100 overflows past about 21 MB. The stamp starts 1000 ms back, so
					// the first chunk can already count.
					int currentProgress = respSize * 100 / contentLength;
					if ((currentProgress > lastKnownProgress)
							&& ((System.currentTimeMillis() - lastStatusUpdateStamp) > 1000)) {
						lastKnownProgress = currentProgress;
						 lastStatusUpdateStamp = System.currentTimeMillis();
					}
				}
		} catch(IOException e) {
			throw new NetworkFailureException(ResourceManager.getString("networkUnexpectedError") + " (ER1201)\n" + e.toString());			 //$NON-NLS-1$ //$NON-NLS-2$
		}
		// readData holds the header line only while the body is read.
		readData = null;
		return data.toByteArray();
	}

	// default method used by watchdog timer to process a timeout
	protected void processTimeout(int requestStatus, int totalBytes, int millis) {
			// This runs on the timer thread. The lock keeps it from racing with status changes on
			// the worker thread.
			synchronized(statusLock) {
				// The timeout only applies if the request is still in the stage that was watched.
				// If any byte moved since scheduling, the watchdog is re-armed instead, so these
				// are idle timeouts. For example, a send watchdog armed with totalBytes 0 that
				// finds 4096 waits another full period.
				if (status == requestStatus) {
					if (this.totalBytes == totalBytes) {
						if (!isCanceledOrErrorFound()) {
							status = STATUS_ERROR;
							String tempString=""; //$NON-NLS-1$
							switch (requestStatus) {
								case STATUS_OPENING:
									tempString =  ResourceManager.getString("timedOutWhileOpening") + " (MC1106)";  //$NON-NLS-1$//$NON-NLS-2$
									break;
								case STATUS_SENDING:
									tempString =   ResourceManager.getString("timedOutWhileSending") + " (MC1107)";  //$NON-NLS-1$//$NON-NLS-2$
									break;
								case STATUS_WAITING_FOR_SERVER:
									tempString =   ResourceManager.getString("timedOutWhileWaiting") + " (MC1108)";  //$NON-NLS-1$//$NON-NLS-2$
									break;
								case STATUS_RECEIVING:
									tempString =  ResourceManager.getString("timedOutWhileReceiving") + " (MC1109)";  //$NON-NLS-1$//$NON-NLS-2$
									break;
								default:																
									tempString =  ResourceManager.getString("timedOutDuringUnknownStage") + " (MC1110)";  //$NON-NLS-1$//$NON-NLS-2$
							}
							exception = new NetworkFailureException(tempString);
							watchdogTimer.cancel();
							cleanUp();
							// This runs on the timer thread. The worker thread's finally block
							// also reports completion when it unwinds; the listener is notified
							// only once.
							notifyComplete();
						}
					}
					else {
						StartWatchDog(requestStatus, millis);
					}
				}
			}
	}

	public int getReceiveIdleTimeout() {
		return receiveIdleTimeout;
	}
	
	public void setReceiveIdleTimeout(int receiveIdleTimeout) {
		this.receiveIdleTimeout = receiveIdleTimeout;
	}

	public int getSendIdleTimeout() {
		return sendIdleTimeout;
	}

	public void setSendIdleTimeout(int sendIdleTimeout) {
		this.sendIdleTimeout = sendIdleTimeout;
	}
	public int getServerProcessingIdleTimeout() {
		return serverProcessingIdleTimeout;
	}
	
	public void setServerProcessingIdleTimeout(int serverProcessingIdleTimeout) {
		this.serverProcessingIdleTimeout = serverProcessingIdleTimeout;
	}
	
	// public utility method to return whether or not this request is currently cancelled
	public boolean isCancelled(){
		if (status == STATUS_CANCELLED){
			return true;
		}else{
			return false;
		}
	}	
	// public getter methods
	public String getServer() {
		return server;
	}

	public byte[] getInput() {
		return input;
	}

	public NetworkIOListener getListener() {
		return listener;
	}

}
