/*
 * Probes an inverter address to find which protocol it speaks, and reads its description string.
 * run first opens a TCP socket and sends a handshake and framed read requests. It feeds incoming
 * bytes through the readResponse state machine, which checks each frame's CRC-16 in the receive
 * register, while writeByte keeps the transmit register in step. Only if the socket stage ends in
 * an exception does run fall back to an HTTP query and match an AT, PT or NT marker in the reply.
 * Results are left in the public state, protocol and descriptionString fields, and Reconnect sets
 * the address and ports before a run.
 */
package org.syvolia.heiphossil;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class SocketCheckerThread implements Runnable {
	// the inverter access point's own address (direct connection), optionally with ":port"
	public static String directAddress = System.getProperty("heiphossil.direct_address", "10.10.100.254");
	public String checkAddress;
	public int port;
	public Socket socket;
	public InputStream inputStream;
	public OutputStream outputStream;
	public BufferedOutputStream bufferedOutput;
	public MainActivity activity;
	
	public String descriptionString = null;
	/**
	 * Stays 0 until run finishes; Reconnect and run both reset it to 0.
	 */
	public int state = 0;	
	
    // CRC-16 (polynomial 0x1021) state, index 0 = transmit, 1 = receive
	public int[] crcRegister = new int[2], crcCount = new int[2];
    /**
     * Shifts the byte in most significant bit first: each step compares the data bit with bit 15,
     * shifts left, and XORs in 0x1021 when they differ. Bits pushed above bit 15 are dropped by
     * the mask after the loop, and crcCount records one more byte.
     */
    public void updateCrc(int value, int i) { 
        boolean d;
        for (int j = 0; j < 8; ++j)
        {
            d = ((value >> (7 - j)) & 1) == 1;
            boolean c15 = ((crcRegister[i] >> 15) & 1) == 1; // bit 15 of the register
            crcRegister[i] <<= 1;           
            if ((d ^ c15)) crcRegister[i] ^= 0x1021;
        }
        
        crcCount[i] ++;
        crcRegister[i] &= 0xFFFF;
    }
    public int getCrc(int i) {
    	// An odd byte count is padded with one zero byte before reading; the count is then even,
    	// so calling again without new bytes returns the same value.
    	if(crcCount[i] % 2 != 0) updateCrc(0, i);
    	return crcRegister[i];
    }
    public void resetCrc(int i) { // reset CRC register i
    	// The count restarts too, so the padding in getCrc depends only on the bytes fed since
    	// this reset.
    	crcRegister[i] = 0xFFFF;
    	crcCount[i] = 0;
    }
    
    /**
     * Set after an unescaped '-' so the next byte is taken literally, even a '+' or '-'; it
     * persists between readResponse calls.
     */
    public boolean escaped = false;
    public int parseState; // 0 waiting for preamble, 1 version, 3 length, 5 hash, 6 payload, 7 CRC
    public int payloadLength;
    /**
     * Bytes still expected in the current hash, payload or CRC stage.
     */
    public int remainingBytes;
    /**
     * Hash bytes of the last frame, packed big-endian; four shifts push out any older value.
     */
    public int responseHash;
    public char buffer[] = new char[256]; // payload bytes of the last response
    public int bufferIndex;
    /**
     * Payload bytes packed big-endian; with more than four bytes only the last four remain.
     */
    public int responseValue;
    /**
     * Sent most significant byte first and not fed into the receive register.
     */
    public int receivedCrc;

    public int protocol = 0; // 1 = socket protocol, 2 = "AT" reply, 3 = "PT" reply, 4 = "NT" reply
	
    /**
     * Consumes only the bytes already available, so it does not block, and advances the persistent
     * parseState. It returns 1 as soon as a frame with a matching CRC ends, leaving later bytes
     * unread. It returns 0 when input runs out mid-frame, and the next call continues where this
     * one stopped.
     */
    public int readResponse() throws IOException
    {
    	int b;
    	while(inputStream.available() > 0)
    	{
    		b = inputStream.read()  & 0xFF;
    		// An escaped byte skips both checks below and is parsed as plain data.
    		if(escaped)
    		{
    			escaped = false;
    		}
    		else
    		{
    			if(b == '-')
    			{
    				escaped = true;
    				continue;
    			}
    			else if(b == '+')
    				parseState = 0; // preamble resets state machine
    		}
    		
    		switch(parseState)
    		{
    		case 0: // waiting for preamble
    			// The preamble itself stays outside the CRC; the receive register starts fresh
    			// here.
    			if(b == '+') { parseState = 1; resetCrc(1); }
    			break;
    		case 1: // version received, decide protocol
    			updateCrc(b, 1); // CRC includes that too
    			// Versions 2 and 5 carry a length byte, version 1 goes to state 2, and any other
    			// value drops the frame.
    			switch(b)
    			{
    			case 0x01: parseState = 2; break;
    			case 0x02:
    			case 0x05: parseState = 3; break;
    			default: parseState = 0; break;
    			}
    			break;
    		case 2: // version 1 is not handled, wait for the next preamble
    			parseState = 0;
    			break;

    		case 3: // length byte, counts the 4 hash bytes plus the payload
    			updateCrc(b, 1);
    			// Example: a length byte of 0x0A gives 10 - 4 = 6 payload bytes; a byte below 4
    			// goes negative and drops the frame.
    			payloadLength = (b & 0xFF) - 4;
    			if(payloadLength < 0 || payloadLength > buffer.length)
    			{
    				parseState = 0; // length too short for the hash bytes, wait for the next preamble
    				break;
    			}
    			remainingBytes = 4; // next are the 4 hash bytes
    			parseState = 5;
    			break;

    		case 5: // expect 4 hash bytes
    			// The post-decrement runs this block for exactly the four counted bytes; the check
    			// after it switches state on the byte that empties the count.
    			if(remainingBytes-- > 0)
    			{
    				updateCrc(b, 1);
    				responseHash = (responseHash<<8) | b;
    			}
    			if(remainingBytes <= 0)
    			{
    				remainingBytes = payloadLength;
    				responseValue = 0;
    				bufferIndex = 0;
    				parseState = 6;
    			}
    			break;

    		case 6: // expect payload (which is also kept in buffer)
    			if(remainingBytes-- > 0)
    			{
    				updateCrc(b, 1);
    				responseValue = (responseValue<<8) | b;
    				if(bufferIndex < buffer.length)
    					buffer[bufferIndex++] = (char)(b & 0xFF);
    			}
    			if(remainingBytes <= 0)
    			{
    				remainingBytes = 2; // next are the 2 CRC bytes
    				receivedCrc = 0;
    				parseState = 7;
    			}
    			break;

    		case 7:
    			if(remainingBytes-- > 0)
    				receivedCrc = (receivedCrc << 8) | b;
    			if(remainingBytes <= 0) // done!
    			{
		    		// Compares the register over version, length, hash and payload, zero-padded by
		    		// getCrc to an even count, with the two received bytes. On a mismatch the
		    		// frame is dropped and parsing waits for a new preamble.
		    		if(getCrc(1) == receivedCrc)
		    		{
		    			return 1;
		    		}
		    		else
		    			parseState = 0;
	    		}
    			break;
    		}
    	}
    	return 0;
    }
    
    // Sends a byte while calculating the CRC, escaping if needed    
    public void writeByte(int b) throws IOException
    {
    	// The mask lets callers pass shifted ints such as hash >> 24. A '+' or '-' is preceded by
    	// '-' so the receiver does not read it as a preamble, and only the unescaped value enters
    	// the CRC.
    	b &= 0xFF;
    	if(b == '+' || b == '-')
    		bufferedOutput.write('-');
    	bufferedOutput.write(b);
    	updateCrc(b, 0);
    }
    
    // Sends a read request for the parameter with the given 32 bit hash
    public void sendRequest(int hash) throws IOException
    {    	    	
        // The preamble goes out raw, outside escaping and CRC, before the transmit register is
        // reset.
        bufferedOutput.write(0x2B); //preamble
        resetCrc(0); // 0 reset CRC
        writeByte(0x01); // version = 1
        writeByte(0x04); // 0x04 payload bytes
        writeByte(hash >> 24);
        writeByte(hash >> 16);
        writeByte(hash >> 8);
        writeByte(hash);
        // Six bytes were fed, so getCrc adds no padding.
        int crc = getCrc(0);
        writeByte(crc >> 8); // CRC most significant byte first
        writeByte(crc);        	
        // Bytes sit in the buffer until this flush.
        bufferedOutput.flush();
    }
    
    // Sends the fixed three-byte handshake sequence
    public void sendHandshake() throws IOException
    {
    	bufferedOutput.write(0x2B);
    	bufferedOutput.write(0x3C);
    	bufferedOutput.write(0xE1);
    	bufferedOutput.flush();
    }

	@Override
	public void run() {		
		// Cleared first so a rerun does not keep an earlier result.
		state = 0;
		try {
			// An address such as "host:8899" is split here; a port found in it overrides the one
			// given to the constructor.
			InetAddress ipAddr = InetAddress.getByName(extractIpAddress(checkAddress));
			int portFromString = extractPort(checkAddress);
			if(portFromString != 0) port = portFromString;
			socket = new Socket();
			socket.connect(new InetSocketAddress(ipAddr, port), 10000); // 10 second timeout to connect
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			bufferedOutput = new BufferedOutputStream(outputStream);
			// discard pending input
			while(inputStream.available() > 0) inputStream.read();
			// Ask for description string
			Parameter descriptionParameter = new Parameter("-", "android_description", 0xEBC62737, "%d", 9, activity);
			// isUpdated turning true is how the loop below detects a successful read.
			descriptionParameter.isUpdated = false;
    		descriptionParameter.needsRefresh = true;
			boolean sendHandshake = true;
			String testString;
			int trials;
			// At most five requests, with the handshake sent only before the first.
			for(trials = 0; trials < 5; trials++)
			{
				if(sendHandshake)
				{
					sendHandshake();
					sendHandshake = false;
				}
				sendRequest(descriptionParameter.hash_code);				
				// The sleep runs in the loop update, so it also follows a skipped reply; 2000 ms
				// in 100 ms steps gives 20 polls per request.
				for(int timer = 2000; timer > 0; Thread.sleep(100), timer -= 100)
		    	{
					if(readResponse() == 1)
					{
						protocol = 1;
						// Any valid frame marks the socket protocol, but only a reply whose hash
						// matches the request fills the parameter; other replies are skipped and
						// polling goes on.
						if(descriptionParameter.hash_code != responseHash) continue;
						descriptionParameter.setArray(buffer, payloadLength);
						descriptionParameter.setValue(responseValue);
		    			descriptionParameter.needsRefresh = false;
						descriptionParameter.isUpdated = true;
						break;
					}
		    	}
				if(descriptionParameter.isUpdated)
				{
					testString = descriptionParameter.getRawString();
					Log.i("Heiphoss","description " + testString + " trials " + trials);
					descriptionString = testString;
					break;
				}
			}
			// Reached whenever the exchange finished without an exception, including when all five
			// trials passed without a description; descriptionString is then left unset.
			state = 1;	// connection succeeded, socket protocol is used
		}
		catch(IOException io_ex)
		{
			Log.i("Heiphoss","Check inverter WTF: " + io_ex.getMessage());
		}
		catch(InterruptedException int_ex)	{}
		finally
		{
			// Each close has its own try, so one failure does not skip the others.
			try { if(inputStream != null) inputStream.close(); } catch(IOException io_ex) {}
			try { if(bufferedOutput != null) bufferedOutput.close(); } catch(IOException io_ex) {}
			try { if(socket != null) socket.close(); } catch(IOException io_ex) {}
		}
		
		// Only an exception or interrupt in the socket stage leads to the HTTP fallback.
		if(state == 1) return;

		// fall back to the HTTP interface
		int oldPort = parsedPort;
		// Uses the port parsed from the address, not the one passed in, and defaults to 80.
		if(oldPort == 0)
			port = 80;
		else port = oldPort;
		
		try {
			// The port travels inside the TYPE query value; the request itself goes to the URL's
			// default HTTP port.
			String reply = fetchUrl("http://" + extractIpAddress(checkAddress) + "/data/ajax.txt?TYPE=1:" + String.valueOf(port), extractIpAddress(checkAddress));
			
			if(reply != null)
			{
				// The checks run in this order, so a reply with several markers is classified by
				// the first match among AT, PT and NT. The description runs from the first
				// occurrence of the marker to the next ';'; if none follows, substring throws and
				// the catch leaves state at 0.
				if(reply.contains(";AT"))
				{
					int startIndex = reply.indexOf("AT");
					int endIndex = reply.indexOf(";", startIndex);
					descriptionString = reply.substring(startIndex, endIndex);
					protocol = 2;
					state = 2;
				}
				else if(reply.contains(";PT"))
				{
					int startIndex = reply.indexOf("PT");
					int endIndex = reply.indexOf(";", startIndex);
					descriptionString = reply.substring(startIndex, endIndex);
					protocol = 3;
					state = 3;
				}
				else if(reply.contains(";NT"))
				{
					int startIndex = reply.indexOf("NT");
					int endIndex = reply.indexOf(";", startIndex);
					// For NT the description also ends at a CRLF that comes before the next ';'.
					int alternativeEndIndex = reply.indexOf("\r\n", startIndex);
					if(alternativeEndIndex >= 0 && alternativeEndIndex < endIndex) endIndex = alternativeEndIndex;					
					descriptionString = reply.substring(startIndex, endIndex);
					protocol = 4;
					// NT shares state 3 with PT; protocol tells them apart.
					state = 3;
				}				
			}
		}
		catch(Exception e)
		{
		}
		
		// Any path that set no state, including a swallowed exception, ends as -1.
		if(state == 0) state = -1;
		// state meaning: -1 = nothing found, 1 = socket protocol, 2 = "AT" reply, 3 = "PT" or "NT" reply
	}

	/**
	 * Issues one GET with 10 s connect and read timeouts and credentials scoped to hostname on
	 * port 80. For status 200 it returns the body with some percent escapes and '+' decoded; for
	 * any other status or an IOException it returns null.
	 */
	public String fetchUrl(String pURL, String hostname) {

		BasicHttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials( "customer", "********");
		httpClient.getCredentialsProvider().setCredentials(
				new AuthScope(hostname, 80), credentials);

		HttpGet httpGet = new HttpGet(pURL);
		String text = null; 

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == 200)
			{
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);
				// Decodes the body with the platform default charset.
				text = ostream.toString();
				ostream.close();
				// convert special characters
				text = text.replace("%3b", ";").replace("+", " ").replace("+", " ").replace("%3a", ":").replace("%0d%0a", "").replace("%5b", "[").replace("%5d", "]");
			}
		} catch(IOException e) {}

		return text;
	}

	/**
	 * Returns the part before the first ':'. A string with no colon, or one starting with ':', is
	 * returned whole, and null gives an empty string.
	 */
	public static String extractIpAddress(String ipaddress)
	{
		String rct_address = ipaddress;
		if(rct_address == null) return "";
		int cutoffIndex = rct_address.indexOf(":");
		if(cutoffIndex > 0)
			rct_address = rct_address.substring(0, cutoffIndex);
		return rct_address;
	}
	
	/**
	 * Port parsed from the address in Reconnect; 0 means the address had none.
	 */
	public int parsedPort = 0;
	/**
	 * Example: "host:8899/x" keeps "8899/x", and the loop cuts it at '/', giving 8899. Without a
	 * colon the whole string is parsed, so only a bare number yields a value. Null and any parse
	 * failure give 0.
	 */
	public static int extractPort(String ipaddress)
	{
		if(ipaddress == null) return 0;
		int cutoffIndex = ipaddress.indexOf(":");
		int result = 0;
		if(cutoffIndex > 0)
		{
			ipaddress = ipaddress.substring(cutoffIndex + 1);
			for(int i = 0; i < ipaddress.length(); i++) if(ipaddress.charAt(i) < '0' || ipaddress.charAt(i) > '9') ipaddress = ipaddress.substring(0, i);
		}

		try
		{
			result = Integer.parseInt(ipaddress);
		}
		catch(Exception e)
		{
		}

		return result;
	}
	
	/**
	 * Delegates to Reconnect, so construction and reuse set the same fields.
	 */
	public SocketCheckerThread(String rctAddress, int Port, MainActivity mainActivity)
	{
		activity = mainActivity;
		Reconnect(rctAddress, Port);
	}

	/**
	 * Resets state so run can be started again for a new address; parsedPort is computed here
	 * rather than in run.
	 */
	public void Reconnect(String rctAddress, int Port) {
		checkAddress = rctAddress;
		port = Port;
		parsedPort = extractPort(rctAddress);
		state = 0;
	}

	public Socket getSocket() {
		return socket;
	}
	
}
