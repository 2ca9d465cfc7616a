/*
 * Runs a background loop that picks the selected device, connects to it, keeps a queue of
 * parameters read and written, and drives firmware and battery-management update sequences. Each
 * pass of run() first settles the target: it starts network scans, resolves the selected ScanItem,
 * and probes unknown devices with SocketCheckerThread. For protocol 1 it then opens a TCP socket
 * and exchanges '+'-framed, CRC-16-checked messages, built by sendRequest and sendParameterWrite
 * and parsed by processInput; other protocols are served over HTTP by requestDataLog, and protocol
 * 10 is answered locally from generated values. The UI steers the loop through pendingAction, the
 * ClientState machine and the flags on queued Parameters. Dialogs and toasts are posted to the
 * handler rather than shown from this thread.
 */
package org.syvolia.heiphossil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Meant to run on its own thread; its public fields are also read and written by MainActivity, the
 * two updaters and dialog callbacks on the UI thread, so most coordination goes through plain
 * field flags checked on each loop pass.
 */
public class ClientThread implements Runnable {

	public MainActivity activity;
	public ControlUpdater controlUpdater;
	public BMSUpdater bmsUpdater;
	public Socket socket;
	public InputStream inputStream;
	public OutputStream outputStream;
	public BufferedOutputStream bufferedOutput;
	/**
	 * Source of generated history and live values used by fillHistory and fillDemoValue when the
	 * demo item (protocol 10) is selected.
	 */
	public DemoLogData dataLog = new DemoLogData();
	/**
	 * Parameters polled and written during a connection; CopyOnWriteArrayList lets the UI thread
	 * add entries while this thread iterates, because iterators work on a snapshot.
	 */
	public CopyOnWriteArrayList<Parameter> requestQueue = new CopyOnWriteArrayList<Parameter>();
	public int idleCounter = 0;
	public static int IDLE_LIMIT = 2 * 50;
	/**
	 * now is refreshed only while state is NONE and throttles requestDataLog's live HTTP poll to
	 * once per second; lastStatusTime paces the once-per-second throughput display.
	 */
	public long now, lastStatusTime = System.currentTimeMillis();
	/**
	 * Counts every received byte, escape bytes included; it is shown and reset each second, and
	 * more than 5000 in one second while setup_state is 0 switches to the demo item.
	 */
	public int byteCounter = 0;
	/**
	 * Milliseconds without any bootloader traffic (lastResponseTime) after which bootloader mode
	 * is dropped and the version is queried again.
	 */
	public static long BOOTLOADER_TIMEOUT = 30000;
	public static int SCAN_TIMEOUT = 2 * 500;
	public static int SEND_INTERVAL = 200;
	public static int RETRY_LIMIT = 2;

	/**
	 * Splits a duration in ms into minutes, seconds and milliseconds; for example 125430 gives 2,
	 * 5 and 430, so "02:05.430". Minutes do not wrap into hours, so three hours prints
	 * "180:00.000".
	 */
	public String formatTime(long timeMillis) {
		long millis = timeMillis % 1000;
		long second = (timeMillis / 1000) % 60;
		long minute = (timeMillis / 1000) / 60;
		return String.format("%02d:%02d.%03d", minute, second, millis);
	}

	// receive parser state
	public int[] crcRegisters = new int[3], crcByteCounts = new int[3];
	/**
	 * Receive frame state: 0 waits for '+', 1 reads the command, 2 drops one byte, 3 one-byte
	 * length, 4 two-byte length, 5 hash code, 6 payload, 7 CRC.
	 */
	public int parseState = 0;
	public int commandType;
	/**
	 * Built by shifting in four bytes, so each frame fully replaces the previous value without an
	 * explicit reset.
	 */
	public int responseHashCode;
	/**
	 * Payload bytes shifted in big-endian; for payloads longer than four bytes only the last four
	 * remain in this int.
	 */
	public int responseValue;
	public int dataLength;
	public int checksum;
	/**
	 * Raw payload of the last frame; states 3 and 4 reject lengths above its size, and demo
	 * answers are copied into it too.
	 */
	public char[] responseBuffer = new char[4096];
	public int remainingCount, arrayIndex;
	public Parameter lastParameter = null;
	/**
	 * Set after an unescaped '-' so the following byte is taken as data even if it is '+' or '-'.
	 */
	public boolean escapeNext = false;

	/**
	 * Block start offsets that findBlockIndex adds to the base 0x0c000000.
	 */
	public static final int[] BLOCK_OFFSETS = { 0, 0x4000, 0x8000, 0xC000,
			0x10000, 0x14000, 0x18000, 0x1C000, 0x20000, 0x40000, 0x80000,
			0xC0000 };

	/**
	 * Request code set by the UI and handled at the top of each connection pass: 9 starts a scan,
	 * 1 queues the current parameter tree, 3/4 save parameters, 7/11 start a firmware update from
	 * resource or file, 8 steps a running firmware update, 10 triggers a custom button, 17/19 ask
	 * for a BMS update and 18 starts it.
	 */
	public int pendingAction = 0;
	public ClientState state = ClientState.NONE;
	/**
	 * Stream handed to controlUpdater.state_machine; opened from updateUri when updateMode is 1.
	 */
	public InputStream updateStream = null;
	/**
	 * 0 means the firmware comes from an app resource, 1 from the file at updateUri.
	 */
	public int updateMode = 0;
	public CopyOnWriteArrayList<ScanItem> scanItems = new CopyOnWriteArrayList<ScanItem>();
	public Uri updateUri = null;
	/**
	 * Placeholder with empty name and protocol 0 until findSelectedAddress finds an item marked
	 * selected.
	 */
	public ScanItem selectedItem = new ScanItem("", "", 0);
	/**
	 * Bumped on every connection attempt; during polling a parameter stamped with an older value
	 * is marked needsRefresh so it is read again on the new link.
	 */
	public int connectionVersion = 0;

	/**
	 * Creates both updaters with a back-reference to this object; the loop itself starts only when
	 * run() is invoked on a thread.
	 */
	public ClientThread(MainActivity m) {
		this.activity = m;
		controlUpdater = new ControlUpdater(m, this);
		bmsUpdater = new BMSUpdater(m, this);
		Log.i("Heiphoss", "Create ClientThread");
	}

	/**
	 * Stamps the parameter with the current connection number so the poll loop will not treat it
	 * as stale.
	 */
	public void markConnectionVersion(Parameter p) {
		if (p == null) {
			return;
		}

		p.connection_version = connectionVersion;
	}

	/**
	 * Walks every interface and returns the first non-loopback address of the requested family,
	 * upper-cased; for IPv6 the zone after '%' is cut, so "FE80::1%WLAN0" becomes "FE80::1".
	 * Returns null when none is found or any exception occurs.
	 */
	public static String getLocalIpAddress(boolean useIPv4) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String sAddr = inetAddress.getHostAddress()
								.toUpperCase();
						boolean isIPv4 = inetAddress instanceof Inet4Address;
						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								return delim < 0 ? sAddr : sAddr.substring(0,
										delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {

		} // for now eat exceptions
		return null;
	}

	/**
	 * Clears isUserChanged and isPending on every queued parameter, which stops nextPollParameter
	 * from returning them again.
	 */
	public void clearParameterFlags() {
		for (Iterator<Parameter> it = requestQueue.iterator(); it.hasNext();) {
			Parameter p = it.next();
			p.isUserChanged = false;
			p.isPending = false;
		}
	}

	/**
	 * Keeps the leading run of digits and dots, e.g. "230.5V" gives "230.5"; a string with no such
	 * prefix gives "", which makes the following Float.parseFloat throw NumberFormatException,
	 * caught around requestDataLog in run.
	 */
	public String parseNumericPrefix(String txt) {
		for (int i = 0; i < txt.length(); i++) {
			if ((txt.charAt(i) >= '0' && txt.charAt(i) <= '9')
					|| txt.charAt(i) == '.') {

			} else {
				return txt.substring(0, i); // cut off a unit suffix
			}
		}
		return txt;
	}

	public float[] smoothedValues = { 0, 0, 0 };

	/**
	 * Low-pass filter per slot: a reading more than 25% away from the stored value replaces it,
	 * otherwise the stored value moves 10% toward it. Stored 100 and reading 110: difference 10 is
	 * within 27.5, so the result is 101; reading 200: difference 100 exceeds 50, so it jumps to
	 * 200. A negative reading gives a negative threshold and always jumps.
	 */
	public float smoothValue(int i, float value) {
		if (Math.abs(smoothedValues[i] - value) > value * 0.25f) {
			smoothedValues[i] = value;
		} else {
			smoothedValues[i] += (value - smoothedValues[i]) * 0.1f;
		}
		return smoothedValues[i];
	}

	/**
	 * Pads an odd byte count with one zero byte before returning the register; the padding raises
	 * the count to even, so a second call returns the same value.
	 */
	public int getCrc(int i) {
		if (crcByteCounts[i] % 2 != 0) {
			updateCrc(0, i);
		}
		return crcRegisters[i];
	}

	/**
	 * Cursor kept between calls to nextPollParameter so the queue is served round-robin.
	 */
	public int queueIndex = 0;

	/**
	 * Scans from queueIndex for a parameter flagged modified or isUserChanged. A non-pending one
	 * is returned at once; a pending one only after 3000 ms since lastRequestTime if it is a
	 * data-log (requested) parameter, or 2000 ms otherwise, so unanswered requests are resent.
	 * Reaching the end resets the cursor and returns null, so one call per full pass yields
	 * nothing. Exceptions, for example from the queue shrinking during the scan, also give null.
	 */
	public Parameter nextPollParameter() {
		try {
			for (; queueIndex < requestQueue.size(); queueIndex++) {
				Parameter x = requestQueue.get(queueIndex);
				if (!x.modified && !x.isUserChanged)
					continue; // nothing to do for that parameter

				if (!x.isPending) {
					queueIndex++; // next time we query the next parameter
					return x; // normal refresh
				} else {
					if (x.requested) {
						if (System.currentTimeMillis() - x.lastRequestTime > 3000) { // DataLog responses take longer
							queueIndex++; // next time we query the next parameter
							return x; // normal refresh
						}
					} else {
						if (System.currentTimeMillis() - x.lastRequestTime > 2000) { // last request was too long ago
							queueIndex++; // next time we query the next parameter
							return x; // normal refresh
						}

					}
				}
			}
			queueIndex = 0; // reset index
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Returns the index of the block containing an absolute address: 0x0c005000 fails the tests
	 * for offsets 0 and 0x4000, is below 0x0c008000, so i is 2 and the result 1. Addresses below
	 * the base give -1; addresses at or past the last start give 11.
	 */
	public int findBlockIndex(int offset) {
		for (int i = 0; i < BLOCK_OFFSETS.length; i++) {
			if (offset < 0x0c000000 + BLOCK_OFFSETS[i]) {
				return i - 1;
			}
		}
		return BLOCK_OFFSETS.length - 1;
	}

	public String replaceLastOctet(String ip, int lastOctet) {
		return ip.substring(0, ip.lastIndexOf(".") + 1)
				+ String.valueOf(lastOctet);
	}

	/**
	 * Uses the port encoded in the item name when SocketCheckerThread.extractPort finds one,
	 * otherwise 80; no selection also gives 80.
	 */
	public int getSelectedPort() {
		if (selectedItem == null) {
			return 80;
		}
		int port = SocketCheckerThread.extractPort(selectedItem.name);
		if (port == 0) {
			port = 80;
		}
		return port;
	}

	public long lastAjaxTime = 0;
	public boolean running = true;

	/**
	 * Besides returning the address, updates selectedItem through findSelectedAddress, which run
	 * relies on at the start of each pass.
	 */
	public final String getSelectedAddress() {
		if (scanItems == null) {
			return "";
		}
		return findSelectedAddress(scanItems);
	}

	/**
	 * Depth-first search: each item is tested before its children, and the first selected item at
	 * any depth becomes selectedItem. Returns "" when nothing is selected, leaving selectedItem as
	 * it was; any exception also gives "".
	 */
	public final String findSelectedAddress(CopyOnWriteArrayList<ScanItem> items) {
		try {
			for (ScanItem item : items) {
				if (item.selected) {
					selectedItem = item;
					return item.name;
				} else if (item.children.size() > 0) {
					String childItemSelected = findSelectedAddress(item.children);
					if (!childItemSelected.equals("")) {
						return childItemSelected;
					}
				}
			}
		} catch (Exception ex) {

		}
		return "";
	}

	/**
	 * GET with 10 s connect and read timeouts and basic credentials scoped to the host on port 80.
	 * Only a 200 response yields text, with a few percent-escapes turned back into characters;
	 * other statuses and IOException give null, which every caller treats as no answer.
	 */
	public String httpGet(String url, String max) {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		Credentials credentials = new UsernamePasswordCredentials("customer",
				"********");
		((AbstractHttpClient) httpClient).getCredentialsProvider()
				.setCredentials(new AuthScope(max, 80), credentials);
		HttpGet get = new HttpGet(url);
		String response = null;
		try {
			HttpResponse execute = httpClient.execute(get);
			if (execute.getStatusLine().getStatusCode() == 200) {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				HttpEntity entity = execute.getEntity();
				entity.writeTo(ostream);
				response = ostream.toString();
				ostream.close();
				// Only these sequences are decoded, not full URL decoding; '+' becomes a space.
				response = response.replace("%3b", ";");
				response = response.replace("+", " ");
				response = response.replace("+", " ");
				response = response.replace("%3a", ":");
				response = response.replace("%0d%0a", ""); // Umbruch bei 5min
															// Werten entfernen
				response = response.replace("%5b", "[");
				response = response.replace("%5d", "]");
			}
		} catch (IOException e1) {
		}
		return response;
	}

	/**
	 * The data-log parameter whose history requestDataLog fetches on its next pass; set in run
	 * when such a parameter is sent and cleared when handled.
	 */
	public Parameter logRequestParameter = null;

	/**
	 * In demo mode, the parameter processInput answers next with generated values.
	 */
	public Parameter pendingDataLogParameter = null;

	/**
	 * Time of the last timed write; zero forces a send on the next pass, which the BMS
	 * acknowledgement state uses.
	 */
	public long lastPollTime = 0;

	/**
	 * Feeds one byte MSB first into a 16-bit CRC with polynomial 0x1021, starting from resetCrc's
	 * 0xffff. Register 0 covers outgoing frames, 1 incoming frames, 2 BMS data blocks. Only the
	 * low eight bits of data are examined, so the sign-extended byte passed by writeByte gives the
	 * same result.
	 */
	public void updateCrc(int data, int index) {
		for (int i = 0; i < 8; i++) {
			boolean b = (data >> (7 - i) & 1) == 1;
			boolean c15 = (crcRegisters[index] >> 15 & 1) == 1;
			crcRegisters[index] <<= 1;
			if (c15 ^ b)
				crcRegisters[index] ^= 0x1021;
		}
		crcByteCounts[index]++;
		crcRegisters[index] &= 0xffff;
	}

	public void resetCrc(int i) {
		crcRegisters[i] = 0xffff;
		crcByteCounts[i] = 0;
	}

	/**
	 * Protocol 10 marks the demo item; with no selection the client is not in demo mode.
	 */
	public boolean isDemo() {
		if (selectedItem == null)
			return false;
		return selectedItem.protocol == 10; // demo
	}

	/**
	 * Maps a parameter hash to the demo data column passed to fillHistory; hashes not listed leave
	 * the history untouched.
	 */
	public final void fillHistoryByHash(Parameter p) {
		int hash_code = p.hash_code;
		switch (hash_code) {
			case -1843816466:
			case 431494386: fillHistory(hash_code, 4); break;
			case -1840784487: fillHistory(hash_code, 20); break;
			case -1509915991: fillHistory(hash_code, 19); break;
			case -1480128277: fillHistory(hash_code, 18); break;
			case -1307764010: fillHistory(hash_code, 4); break;
			case -983633106:
			case 1563742365: fillHistory(hash_code, 5); break;
			case -898800526: fillHistory(hash_code, 3); break;
			case -874851563: fillHistory(hash_code, 14); break;
			case -739684757: fillHistory(hash_code, 13); break;
			case -531875584: fillHistory(hash_code, 1); break;
			case -493083413: fillHistory(hash_code, 6); break;
			case -436482961:
			case 1125452241: fillHistory(hash_code, 3); break;
			case -226278942:
			case 1891466310: fillHistory(hash_code, 1); break;
			case -143793083: fillHistory(hash_code, 11); break;
			case -51058803: fillHistory(hash_code, 2); break;
			case 96980913: fillHistory(hash_code, 5); break;
			case 105792320: fillHistory(hash_code, 15); break;
			case 156957352: fillHistory(hash_code, 10); break;
			case 233923806: fillHistory(hash_code, 0); break;
			case 262313318: fillHistory(hash_code, 3); break;
			case 321562398: fillHistory(hash_code, 12); break;
			case 491337738: fillHistory(hash_code, 1); break;
			case 562534405: fillHistory(hash_code, 4); break;
			case 789211925:
			case 1276431484: fillHistory(hash_code, 2); break;
			case 887925194:
			case 1801082562: fillHistory(hash_code, 0); break;
			case 956735952: fillHistory(hash_code, 21); break;
			case 1216369338: fillHistory(hash_code, 9); break;
			case 1353990593: fillHistory(hash_code, 0); break;
			case 1385412200: fillHistory(hash_code, 16); break;
			case 1410453019: fillHistory(hash_code, 8); break;
			case 1431146478: fillHistory(hash_code, 5); break;
			case 1721565950: fillHistory(hash_code, 7); break;
			case 1923924159: fillHistory(hash_code, 2); break;
			case 1992925373: fillHistory(hash_code, 17); break;
			default:
				break;
		}
	}

	/**
	 * Fills the history list for the parameter's logger period from demo data, ending now in UTC.
	 * The start is rounded down to a 300 s boundary (t = 1000 becomes 900), and periods above 2
	 * shift by one so they line up with requestDataLog's view numbers. Existing entries are
	 * updated in place and missing ones inserted, then the list is sorted.
	 */
	public void fillHistory(int hash_code, int field) { // short time before now
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		int t = (int) (calendar.getTimeInMillis() / 1000);
		t -= t % 300;
		DataLogIndex logIndex = activity.getDataLoggerIndex(hash_code);
		switch (logIndex.period > 2 ? logIndex.period + 1 : logIndex.period) { // same cases as requestDataLog's view
		case 1: {
			// 288 five-minute slots cover the last 24 hours, stepping back 300 s each time.
			for (int i = 0; i < 288; i++) {
				FeedInObject fio = activity.getFeedInObject(t);
				if (fio == null) { // not in the list -> insert new element
					fio = new FeedInObject(t, dataLog.getFiveMinuteValue(t,
							field), logIndex.valueIndex);
					activity.feedInArray.add(fio);
				} else {
					fio.setData(dataLog.getFiveMinuteValue(t, field), logIndex.valueIndex);
				}
				t -= 300;
			}
			activity.sortFeedInList(activity.feedInArray);
			break;
		}
		case 2:
		case 3: {
			// Days end at 23:59:59 of today; 31 daily entries are written stepping back 86400 s.
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			t = (int) (calendar.getTimeInMillis() / 1000);
			for (int i = 0; i < 31; i++) {
				FeedInObject fio = activity.getDayObject(t);
				if (fio == null) { // not in the list -> insert new element
					fio = new FeedInObject(t, dataLog.getDailyValue(t, field), logIndex.valueIndex);
					activity.dayArray.add(fio);
				} else {
					fio.setData(dataLog.getDailyValue(t, field), logIndex.valueIndex);
				}
				t -= 86400;
			}
			activity.sortFeedInList(activity.dayArray);
			break;
		}
		case 4: {
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			// Months are keyed at the 1st of each month, 23:59:59; 12 entries step back one
			// calendar month each.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			t = (int) (calendar.getTimeInMillis() / 1000);
			for (int i = 0; i < 12; i++) {
				FeedInObject fio = activity.getMonthObject(t);
				if (fio == null) { // not in the list -> insert new element
					fio = new FeedInObject(t, dataLog.getMonthlyValue(t, field), logIndex.valueIndex);
					activity.monthArray.add(fio);
				} else {
					fio.setData(dataLog.getMonthlyValue(t, field), logIndex.valueIndex);
				}
				calendar.add(Calendar.MONTH, -1);
				t = (int) (calendar.getTimeInMillis() / 1000);
			}
			activity.sortFeedInList(activity.monthArray);
			break;
		}
		case 5: {
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// Month 12 rolls over to January of the next year under the default lenient calendar,
			// so after subtracting a year the first key is 1 January of the current year; five
			// years are written backward.
			calendar.set(Calendar.MONTH, 12);
			calendar.add(Calendar.YEAR, -1);
			t = (int) (calendar.getTimeInMillis() / 1000);
			for (int i = 0; i < 5; i++) {
				FeedInObject fio = activity.getYearObject(t);
				if (fio == null) { // not in the list -> insert new element
					fio = new FeedInObject(t, dataLog.getYearlyValue(t, field),
							logIndex.valueIndex);
					activity.yearArray.add(fio);
				} else {
					fio.setData(dataLog.getYearlyValue(t, field), logIndex.valueIndex);
				}
				calendar.add(Calendar.YEAR, -1);
				t = (int) (calendar.getTimeInMillis() / 1000);
			}
			activity.sortFeedInList(activity.yearArray);
			break;
		}
		case 0: {
			break; // nothing to do for error list
		}
		}

		// Lets an open history view redraw after the lists change.
		HistorySelector hs = activity.hs;
		if (hs != null)
			hs.notifyDataChanged();
	}

	/**
	 * Decremented once per second while no frame arrives and reset to watchdogReset (20) by valid
	 * traffic; below 10 a ping is sent, at 0 the UI shows disconnected and below -1, about 22 s of
	 * silence, the connection is dropped.
	 */
	public int watchdogCounter;
	public int watchdogReset = 20;
	/**
	 * Last four received bytes as a big-endian int, compared with a fixed signature to spot the
	 * bootloader.
	 */
	public int magicWindow = 0;
	public int unusedCounterO = 0;
	public int unusedCounterP = 0;
	public int unusedCounterQ = 0;
	public int unusedCounterR = 0;

	/**
	 * HTTP-side work for protocols other than 0, 1 and 10. When a data-log parameter is pending it
	 * downloads the matching history range and merges rows into the activity's lists; otherwise it
	 * fetches live values at most once a second and maps them onto parameters by protocol. Every
	 * non-null response marks the item online and resets the watchdog, which keeps the connection
	 * alive without a socket.
	 */
	public void requestDataLog() {
		int protocol = selectedItem.protocol;
		if (protocol == 1 || protocol == 10 || protocol == 0) {
			return;
		}
		String max = SocketCheckerThread.extractIpAddress(selectedItem.name);
		int port = getSelectedPort();
		if (logRequestParameter != null && logRequestParameter.isPending) {
			DataLogIndex index = activity
					.getDataLoggerIndex(logRequestParameter.hash_code);
			if (index != null) {
				// view: 0 errors, 1 5 minutes, 2 days of a week, 3 days of a month, 4 months, 5 years
				int view = index.period > 2 || (index.period == 2 && activity.hs.fiv.feed_view == 2) ? index.period + 1 : index.period;
				activity.lastDataLogResponse = System.currentTimeMillis();
				Log.i("Heiphoss", "DataLog response with view = " + view
						+ " index = " + index.valueIndex);
				switch (view) {
				case 0: {
					activity.errorsList.clear();
					// The parameter value is the end of the range in seconds; the request covers
					// the preceding 86400 s, one day.
					long sz = logRequestParameter.getIntValue();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd.MM.yyyy kk:mm");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String requestURL = "http://"
							+ max
							+ "/data/log.txt?CAN=1&TYPE=1&SZ="
							+ (sz - 86400)
							+ "&EZ="
							+ sz
							+ ":"
							+ port;
					String response = httpGet(requestURL, max);
					if (response != null) {
						response = response.replace("%3b", ";");
						response = response.replace("+", " ");
						response = response.replace("+", " ");
						response = response.replace("%3a", ":");
						response = response.replace("%0d%0a", ""); // Umbruch bei
																	// 5min Werten
																	// entfernen
						selectedItem.online = true;
						watchdogCounter = watchdogReset;
						activity.setConnected(true, selectedItem.description,
								selectedItem.name);
						// A no-data reply leaves the error list empty after the clear above.
						if (response.contains("Keine Daten vorhanden")) {
							// Keine Daten in der Historie -> leer anzeigen
						} else {
							StringTokenizer tokenizer = new StringTokenizer(
									response, "\n");
							if (tokenizer.countTokens() > 1) { // skip header line
								tokenizer.nextToken();
								while (tokenizer.hasMoreTokens()) {
									String line = tokenizer.nextToken();
									StringTokenizer tokenizerLine = new StringTokenizer(
											line, ";");
									// Rows need at least date, time and message; rows already
									// present with the same time and date are skipped.
									if (tokenizerLine.countTokens() > 2) {
										String error_date = tokenizerLine
												.nextToken();
										String error_time = tokenizerLine
												.nextToken();
										String error_message = tokenizerLine
												.nextToken();
										if (activity
												.findErrorObjectByNames(error_time,
														error_date) == null) {
											ErrorObject errorEntry = new ErrorObject(
													selectedItem.protocol,
													error_time, error_date,
													error_message);
											activity.errorsList.add(errorEntry);
										}
									}
								}
							}
						}
						// Feeds the parameter back through updateParameter so the UI sees the
						// data-log request as answered.
						activity.updateParameter(
								logRequestParameter.hash_code,
								logRequestParameter.getIntValue(),
								logRequestParameter.array, logRequestParameter.array.length,
								0, logRequestParameter);
					}
					break;
				}
				case 1: {
					long sz = logRequestParameter.getIntValue();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd.MM.yyyy kk:mm");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String url = "http://"
							+ max
							+ "/data/log.txt?CAN=1&TYPE=3&SZ="
							+ (sz - 86400)
							+ "&EZ="
							+ sz
							+ ":"
							+ port;
					Log.i("Heiphoss", "http request 5 minutes data from "
							+ dateFormat.format(new Date(sz * 1000L)) + "\n" + url);
					String response = httpGet(url, max);
					if (response != null) {
						// The parser is built with the view so it knows which row layout to
						// expect.
						DataLogParser parser;
						if (selectedItem.protocol == 2) {
							parser = new DataLogATParser(view);
						} else {
							parser = new DataLogATParser(view);
						}
						response = response.replace("%3b", ";");
						response = response.replace("+", " ");
						response = response.replace("+", " ");
						response = response.replace("%3a", ":");
						response = response.replace("%0d%0a", "");
						response = response.replace("%5b", "[");
						response = response.replace("%5d", "]");
						Log.i("Heiphoss", "response: " + response);
						selectedItem.online = true;
						watchdogCounter = watchdogReset;
						activity.setConnected(true, selectedItem.description,
								selectedItem.name);
						if (response.contains("Keine Daten vorhanden")) {
							// Keine Daten in der Historie -> leer anzeigen
						} else {
							StringTokenizer tokenizer = new StringTokenizer(
									response, "\n");
							boolean feedInChanged = false;
							if (tokenizer.countTokens() > 1) { // skip header line
								tokenizer.nextToken();
								while (tokenizer.hasMoreTokens()) {
									String line = tokenizer.nextToken();
									StringTokenizer tokenizerLine = new StringTokenizer(
											line, ";");
									if (tokenizerLine.countTokens() > 2) {
										try {
											// Fills parser.date_time and its values from one row;
											// a ParseException only skips that row.
											parser.parse5min(tokenizerLine);
											FeedInObject fio = activity
													.getFeedInObject(parser.date_time);
											if (fio == null) { // not in the list ->
																// insert new
																// element
												fio = new FeedInObject(
														parser.date_time);
												activity.feedInArray.add(fio);
												feedInChanged = true;
											}
											// Copies every value column of the row into the entry,
											// overwriting older data for the same time.
											for (int i = 0; i < fio.values.length; i++) { // set all values from parser
												fio.setData(parser.getValue(i), i);
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							}
							if (feedInChanged) {
								activity.sortFeedInList(activity.feedInArray);
							}
							// Clears the pending and user flags of every queued parameter, not
							// only the data-log one.
							clearParameterFlags();
						}
					}
					break;
				}
				case 2:
				case 3: {
					long sz = logRequestParameter.getIntValue();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd.MM.yyyy kk:mm");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Range end comes from the parameter; the start is 7 days earlier for view 2
					// and 31 days for view 3, computed in the device's default time zone.
					Date date = new Date(sz * 1000L);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					if (view == 2) {
						calendar.add(Calendar.DAY_OF_YEAR, -7);
					} else {
						calendar.add(Calendar.DAY_OF_YEAR, -31);
					}
					String url = "http://"
							+ max
							+ "/data/log.txt?CAN=1&TYPE=4&SZ="
							+ calendar.getTimeInMillis() / 1000
							+ "&EZ="
							+ sz
							+ ":"
							+ port;
					Log.i("Heiphoss", "http request day data from "
							+ dateFormat.format(date) + "\n" + url);
					String response = httpGet(url, max);
					if (response != null) {
						DataLogParser parser;
						if (selectedItem.protocol == 2) {
							parser = new DataLogATParser(view);
						} else {
							parser = new DataLogATParser(view);
						}
						response = response.replace("%3b", ";");
						response = response.replace("+", " ");
						response = response.replace("+", " ");
						response = response.replace("%3a", ":");
						response = response.replace("%0d%0a", ""); // Umbruch bei
																	// 5min Werten
																	// entfernen
						response = response.replace("%5b", "[");
						response = response.replace("%5d", "]");
						Log.i("Heiphoss", "response: " + response);
						selectedItem.online = true;
						watchdogCounter = watchdogReset;
						activity.setConnected(true, selectedItem.description,
								selectedItem.name);
						if (response.contains("Keine Daten vorhanden")) {
							// Keine Daten in der Historie -> leer anzeigen
						} else {
							StringTokenizer tokenizer = new StringTokenizer(
									response, "\n");
							boolean feedInChanged = false;
							if (tokenizer.countTokens() > 1) { // skip header line
								tokenizer.nextToken();
								while (tokenizer.hasMoreTokens()) {
									String line = tokenizer.nextToken();
									StringTokenizer tokenizerLine = new StringTokenizer(
											line, ";");
									if (tokenizerLine.countTokens() > 2) {
										try {
											parser.parseDay(tokenizerLine); // parse values from this row into parser
											FeedInObject fio = activity
													.getDayObject(parser.date_time);
											if (fio == null) { // not in the list ->
																// insert new
																// element
												fio = new FeedInObject(
														parser.date_time);
												activity.dayArray.add(fio);
												feedInChanged = true;
											}
											for (int i = 0; i < fio.values.length; i++) { // set all values from parser
												fio.setData(parser.getValue(i), i);
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							}
							if (feedInChanged) {
								activity.sortFeedInList(activity.dayArray);
							}
							clearParameterFlags();
						}
					} else {
						Log.i("Heiphoss", "request failed");
					}
					break;
				}
				case 4: {
					long sz = logRequestParameter.getIntValue();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd.MM.yyyy kk:mm");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = new Date(sz * 1000L);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					// Moves to 1 January of the same year, keeping the time of day, so the range
					// covers the year so far.
					calendar.set(Calendar.DAY_OF_YEAR, 1);
					String url = "http://"
							+ max
							+ "/data/log.txt?CAN=1&TYPE=5&SZ="
							+ calendar.getTimeInMillis()
							/ 1000
							+ "&EZ="
							+ sz + ":" + port;
					String response = httpGet(url, max);
					if (response != null) {
						DataLogParser parser;
						if (selectedItem.protocol == 2) {
							parser = new DataLogATParser(view);
						} else {
							parser = new DataLogATParser(view);
						}
						response = response.replace("%3b", ";");
						response = response.replace("+", " ");
						response = response.replace("+", " ");
						response = response.replace("%3a", ":");
						response = response.replace("%0d%0a", ""); // Umbruch bei
																	// 5min Werten
																	// entfernen
						response = response.replace("%5b", "[");
						response = response.replace("%5d", "]");
						selectedItem.online = true;
						watchdogCounter = watchdogReset;
						activity.setConnected(true, selectedItem.description,
								selectedItem.name);
						if (response.contains("Keine Daten vorhanden")) {
							// Keine Daten in der Historie -> leer anzeigen
						} else {
							StringTokenizer tokenizer = new StringTokenizer(
									response, "\n");
							boolean feedInChanged = false;
							if (tokenizer.countTokens() > 1) { // skip header line
								tokenizer.nextToken();
								while (tokenizer.hasMoreTokens()) {
									String line = tokenizer.nextToken();
									StringTokenizer tokenizerLine = new StringTokenizer(
											line, ";");
									if (tokenizerLine.countTokens() > 2) {
										try {
											parser.parseMonth(tokenizerLine);
											FeedInObject fio = activity
													.getMonthObject(parser.date_time);
											if (fio == null) { // not in the list ->
																// insert new
																// element
												fio = new FeedInObject(
														parser.date_time);
												activity.monthArray.add(fio);
												feedInChanged = true;
											}
											for (int i = 0; i < fio.values.length; i++) { // set all values from parser
												fio.setData(parser.getValue(i), i);
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							}
							if (feedInChanged) {
								activity.sortFeedInList(activity.monthArray);
							}
							clearParameterFlags();
						}
					}
					break;
				}
				case 5: {
					long sz = logRequestParameter.getIntValue();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd.MM.yyyy kk:mm");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = new Date(sz * 1000L);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.DAY_OF_YEAR, 1);
					// Start of the year ten years back, so the yearly view can show up to a
					// decade.
					calendar.add(Calendar.YEAR, -10);
					String url = "http://"
							+ max
							+ "/data/log.txt?CAN=1&TYPE=6&SZ="
							+ (calendar.getTimeInMillis() / 1000)
							+ "&EZ="
							+ sz + ":" + port;
					String response = httpGet(url, max);
					if (response != null) {
						DataLogParser parser;
						if (selectedItem.protocol == 2) {
							parser = new DataLogATParser(view);
						} else {
							parser = new DataLogATParser(view);
						}
						response = response.replace("%3b", ";");
						response = response.replace("+", " ");
						response = response.replace("+", " ");
						response = response.replace("%3a", ":");
						response = response.replace("%0d%0a", ""); // Umbruch bei
																	// 5min Werten
																	// entfernen
						response = response.replace("%5b", "[");
						response = response.replace("%5d", "]");
						selectedItem.online = true;
						watchdogCounter = watchdogReset;
						activity.setConnected(true, selectedItem.description,
								selectedItem.name);
						if (response.contains("Keine Daten vorhanden")) {
							// Keine Daten in der Historie -> leer anzeigen
						} else {
							StringTokenizer tokenizer = new StringTokenizer(
									response, "\n");
							boolean feedInChanged = false;
							if (tokenizer.countTokens() > 1) { // skip header line
								tokenizer.nextToken();
								while (tokenizer.hasMoreTokens()) {
									String line = tokenizer.nextToken();
									StringTokenizer tokenizerLine = new StringTokenizer(
											line, ";");
									if (tokenizerLine.countTokens() > 2) {
										try {
											parser.parseYear(tokenizerLine);
											FeedInObject fio = activity
													.getYearObject(parser.date_time);
											if (fio == null) { // not in the list ->
																// insert new
																// element
												fio = new FeedInObject(
														parser.date_time);
												activity.yearArray.add(fio);
												feedInChanged = true;
											}
											for (int i = 0; i < fio.values.length; i++) { // set all values from parser
												fio.setData(parser.getValue(i), i);
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							}
							if (feedInChanged) {
								activity.sortFeedInList(activity.yearArray);
							}
							clearParameterFlags();
						}
					}
					break;
				}
				}
			}
			// Runs even when no logger index was found, releasing logRequestParameter so the next
			// data-log parameter can be taken.
			logRequestParameter.isPending = false;
			logRequestParameter.isUserChanged = false;
			logRequestParameter = null;
			activity.hs.notifyDataChanged();
		} else if (now - lastAjaxTime >= 1000) {
			lastAjaxTime = now;
			String requestURL = "http://" + max + "/data/ajax.txt?TYPE=1:"
					+ port;
			String response = httpGet(requestURL, max);
			// Split Response, extract values

			if (response != null) {
				selectedItem.online = true;
				watchdogCounter = watchdogReset;
				activity.setConnected(true, selectedItem.description,
						selectedItem.name);

				// Values are addressed by position, and the positions used differ per protocol
				// below.
				StringTokenizer tokenizer = new StringTokenizer(response, ";",
						false);
				String[] values = new String[tokenizer.countTokens()];
				int count = 0;
				while (tokenizer.hasMoreTokens()) {
					values[count++] = tokenizer.nextToken();
				}

				getParameter(1880753282).setValue(1);
				activity.updateParameter(1610778911, 0, null, 0, 0, null);
				Parameter power = null;
				switch (selectedItem.protocol) {
				case 2:
					activity.inverterClass = MainActivity.INVERTER_CLASS.at;
					// Protocol 2 feeds three readings through smoothing slots 0 to 2; the power
					// parameter's negation uses the smoothed value.
					power = setFloatParameter(-617780818,
							smoothValue(0, Float.parseFloat(values[9])));
					setFloatParameter(-1855882152, -getSmoothedValue(0));
					setIntParameter(449346208, 0);
					setFloatParameter(-619608741,
							smoothValue(1, Float.parseFloat(values[8])));
					setFloatParameter(-1252285746, smoothValue(2, Float.parseFloat(values[4])));
					setFloatParameter(-1118465953, Float.parseFloat(values[13]));
					break;
				case 3:
					activity.inverterClass = MainActivity.INVERTER_CLASS.pt;
					// Protocol 3 sums three fields and scales by 1000 for power, and scales
					// another field by 1000 as well.
					power = setFloatParameter(-617780818,
							(Float.parseFloat(values[13])
							+ Float.parseFloat(values[14]) + Float
							.parseFloat(values[15])) * 1000.0f);
					setFloatParameter(-619608741, Float.parseFloat(values[12]) * 1000.0f);
					setFloatParameter(-1252285746, Float.parseFloat(values[4]));
					setFloatParameter(-1118465953, Float.parseFloat(values[21]));
					break;
				case 4:
					activity.inverterClass = MainActivity.INVERTER_CLASS.nt;
					// Protocol 4 fields may carry a unit suffix, which parseNumericPrefix strips
					// before parsing.
					setFloatParameter(-619608741, Float.parseFloat(parseNumericPrefix(values[0])));
					power = setFloatParameter(-617780818, Float.parseFloat(parseNumericPrefix(values[1])));
					setFloatParameter(-1252285746, Float.parseFloat(values[4]));
					setFloatParameter(-821743483, Float.parseFloat(values[5]));
					setFloatParameter(-1118465953, Float.parseFloat(values[13]));
					break;
				}
				// For every protocol that set power, a second parameter gets its negative and a
				// third is set to 0.
				if (power != null) {
					setFloatParameter(-1855882152, -power.getFloatValue());
					setIntParameter(449346208, 0);
				}
			}
		}
	}

	public Parameter flashParameter;

	/**
	 * True while a BMS update sequence is running.
	 */
	public boolean isBmsUpdating() {
		return bmsUpdater != null && bmsUpdater.running;
	}

	/**
	 * Empties the error and all four history lists held by the activity.
	 */
	public void clearLogs() {
		activity.errorsList.clear();
		activity.feedInArray.clear();
		activity.dayArray.clear();
		activity.monthArray.clear();
		activity.yearArray.clear();
	}

	/**
	 * Discards only bytes already buffered, so it does not block waiting for more.
	 */
	public void drainInput() throws IOException {
		if (inputStream == null) {
			return;
		}
		while (inputStream.available() > 0) {
			inputStream.read();
		}
	}

	public void removeParameterById(int id) {
		requestQueue.remove(getParameter(id));
	}

	public void removeFromQueue(Parameter param) {
		requestQueue.remove(param);
	}

	public boolean isQueued(Parameter param) {
		return requestQueue.contains(param);

	}

	/**
	 * Marks every top-level item offline so a scan can mark the ones it reaches online again.
	 */
	public void clearScanSelection() {
		for (ScanItem item : scanItems) {
			item.online = false;
		}
	}

	/**
	 * Socket connect runs on this thread so the loop keeps spinning while it waits; null when no
	 * attempt is running.
	 */
	public Thread connectThread = null;

	/**
	 * Skipped during a BMS update because the update keeps its command and verify parameters in
	 * the queue and would wait forever without them; otherwise the queue is rebuilt from a base
	 * parameter plus two battery entries.
	 */
	public void resetRequestQueue() {
		if (bmsUpdater.running) { // bms update might clear request queue and wait forever for response
			Log.i("Heiphoss", "ignore ClientThread:clearRequestQueue() during BMS update");
			return;
		}
		requestQueue.clear();
		enqueueParameter(getParameter(1527828097));

		queueParameterByName("battery_placeholder[0].soc_update_since");
		queueParameterByName("power_mng.n_batteries");
	}

	/**
	 * Two parameters whose values are compared with bmsUpdater.words to confirm each BMS command.
	 */
	public Parameter[] verifyParameters = new Parameter[2];
	/**
	 * stateStartTime anchors the timeouts of the update states.
	 */
	public long lastWriteTime = 0, stateStartTime;
	/**
	 * Set by onConnected and onControlFinished so the next connection queues the version
	 * parameters once.
	 */
	public boolean initialRequest = false;
	public CommStat commStats = new CommStat();
	public Parameter deviceNameParameter;
	public int updateCount;

	/**
	 * Each pass of the outer loop is one connection attempt: settle the target, connect, run the
	 * labeled connection loop, then close the streams and wait a second before retrying.
	 */
	@Override
	public void run() {
		running = true;
		String reason = "unknown";
		Thread ipScanThread = null;
		SocketCheckerThread checker = null;
		int i = 0;
		while (running) {
			if (Thread.interrupted()) {
				running = false;
				break;
			}
			try {
				// Only one scan thread runs at a time; the request is consumed even if a scan is
				// still going.
				if (pendingAction == 9) { // ip scan requested
					if (ipScanThread == null) {
						ipScanThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i("Heiphoss", "start scan");
								activity.notifyDataSetChanged(0);
								String max = getLocalIpAddress(true);
								if (max != null) {
									clearScanSelection();
									scanNetwork(max);
									Log.i("Heiphoss", "stop scan");
								}
							}
						});
						ipScanThread.start();
					}
					pendingAction = 0;
				}
				// Dropping the finished thread lets a later request start a new scan.
				if (ipScanThread != null && !ipScanThread.isAlive()) {
					ipScanThread = null;
				}

				getSelectedAddress();

				// With no selected item the loop idles in 100 ms steps.
				if (selectedItem == null || !selectedItem.selected) {
					Thread.sleep(100);
					continue;
				}


				// Protocol 11 items are never connected; the loop just waits.
				if (selectedItem.protocol == 11) {
					Thread.sleep(100);
					continue;
				}

				// Protocol 0 means not yet identified: the name "demo" switches to protocol 10,
				// otherwise port 8899 is probed.
				if (selectedItem.protocol == 0) {
					if (selectedItem.name.toLowerCase().equals("demo")) {
						selectedItem.protocol = 10;
						selectedItem.online = true;
						activity.notifyDataSetChanged(0);
						activity.inverterClass = MainActivity.INVERTER_CLASS.demo;
						continue;
					}
					// The checker runs on its own thread; after a 3 s head start its state is
					// polled: 0 still testing, above 0 found, below 0 failed, which discards it so
					// the next pass starts a new probe.
					if (checker == null) {
						checker = new SocketCheckerThread(
								selectedItem.name, 8899, activity); // start-up
																	// "check connect"
						Thread tA = new Thread(checker);
						tA.start();
						Thread.sleep(3000);
						continue;
					} else if (checker.state == 0) {
						Thread.sleep(100);
						continue;
					} else if (checker.state > 0) {
						Log.i("Heiphoss", "Protocol detected: "
								+ checker.protocol);
						// A detected protocol of 0 is treated as 1.
						if (checker.protocol == 0) {
							checker.protocol = 1;
						}
						selectedItem.protocol = checker.protocol;
						selectedItem.description = checker.descriptionString;
						selectedItem.online = true;
						checker = null;
						// sensible protocol detected
					} else {
						// restart connecting procedure
						Thread.sleep(100);
						checker = null;
						continue;
					}
				}

				/**  Establish TCP connection **/
				connectionVersion++;
				// Only protocol 1 uses a socket; the host name is resolved on this thread, while
				// the connect, with a 10 s timeout, runs on connectThread. The port comes from the
				// item name, else 8899.
				if (!isDemo() && connectThread == null && selectedItem.protocol == 1) {
					controlUpdater.setAllowConnectBootloader(false);
					socket = null;
					final InetAddress iNetAddr = InetAddress.getByName(SocketCheckerThread.extractIpAddress(selectedItem.name));
					connectThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								socket = new Socket();
								int tcpPort = SocketCheckerThread.extractPort(selectedItem.name);
								if (tcpPort != 0) {
									socket.connect(new InetSocketAddress(iNetAddr, tcpPort), 10000);
								} else if (selectedItem.protocol == 1) {
									socket.connect(new InetSocketAddress(iNetAddr, 8899), 10000);
								} else {
									socket.connect(new InetSocketAddress(iNetAddr, 80), 10000);
								}
							} catch (IOException e) {
								// On a failed connect from API 23 on, the process is unbound from
								// any specific network before the socket is discarded.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
									connectivityManager.bindProcessToNetwork(null);
								}
								socket = null;
							}
						}
					});

					connectThread.start();
				}

				// Until connectThread ends the pass is retried every 100 ms; a null socket means
				// the connect failed, and the retry then bumps connectionVersion and starts a new
				// connect.
				if (selectedItem.protocol == 1 && !isDemo()) {
					if (connectThread != null) {
						if (connectThread.isAlive()) {
							Thread.sleep(100);
							continue;
						}
						connectThread = null;
						if (socket == null) {
							Thread.sleep(100);
							continue;
						}
						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();
						bufferedOutput = new BufferedOutputStream(outputStream);
						// The handshake goes out right after the streams are wrapped, before any
						// request.
						sendHandshake();
					}
				}

				Log.i("Heiphoss", "connected");

				// Tells the activity which device family it is talking to, by protocol number.
				switch (selectedItem.protocol) {
				case 1:
					activity.inverterClass = MainActivity.INVERTER_CLASS.heiphoss;
					break;
				case 2:
					activity.inverterClass = MainActivity.INVERTER_CLASS.at;
					break;
				case 3:
					activity.inverterClass = MainActivity.INVERTER_CLASS.pt;
					break;
				case 4:
					activity.inverterClass = MainActivity.INVERTER_CLASS.nt;
					break;
				case 10:
					activity.inverterClass = MainActivity.INVERTER_CLASS.demo;
					break;
				}

				// Clears the device list, arms the watchdog and queues two base parameters for
				// every new connection.
				activity.dev_list.clear();
				activity.notifyDataSetChanged(0);
				watchdogCounter = watchdogReset;
				long watchdogTimer = System.currentTimeMillis();
				activity.addParameterToRequestQueue(-1746795527);
				activity.addParameterToRequestQueue(1527828097);

				// The version parameters are queued once after onConnected or onControlFinished.
				if (initialRequest) {
					initialRequest = false;
					activity.addParameterToRequestQueue("svnversion");
					activity.addParameterToRequestQueue("battery.bms_software_version");
				}

				long lastUIUpdateTime = 0;
				// Each pass handles pending actions, waits out a dialog, advances the update state
				// machine, sends one timed write, polls one queued read, reads input, runs the
				// watchdog and sleeps 15 ms.
				connection:
				while (true) {
					// pending user actions are handled before polling
					while (true) {
						if (!running) {
							break connection;
						}
						if (Thread.interrupted()) { // immediately exit the program
							running = false; // on application exit
							break connection;
						}
						// A scan request ends the connection so the outer loop can start the scan
						// with the socket closed.
						if (pendingAction == 9) {
							reason = "ip scan";
							break connection;
						}
						// Zero or negative means nothing to do; every other value stays in this
						// inner loop until a case changes it.
						if (pendingAction <= 0) {
							break;
						}

						switch (pendingAction) {
						case 1:
							queueParameterTree(activity.getActualParameterRoot());
							pendingAction = 0;
							break;
						// Saving needs a valid password; the confirm dialog sets 4, which the next
						// pass turns into the FLASH sequence.
						case 3: // save parameters
							if (!activity.isPasswordOk()) {
								pendingAction = 0;
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity.getApplicationContext(),
												activity.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
									}
								});
								break;
							}
							pendingAction = 0;
							handler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(activity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(activity.getString(R.string.save_parameters))
											.setMessage(activity.getString(R.string.confirm_save_parameters))
											.setPositiveButton(
													activity.getString(R.string.Yes),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															pendingAction = 4;
														}
													})
											.setNegativeButton(activity.getString(R.string.No),
													null).show();
								}
							});
							break;
						case 4:
							state = ClientState.FLASH;
							pendingAction = 0;
							break;
						// Firmware update from a resource needs password level 1 or more;
						// confirming selects mode 0, resets the updater and enters CONTROL.
						case 7: // firmware update from resource
							if (activity.getPasswordLevel() < 1) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity.getApplicationContext(), "Access denied", Toast.LENGTH_SHORT).show();
									}
								});
								pendingAction = 0;
								break;
							}
							pendingAction = 0;
							handler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(activity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(activity.getString(R.string.update_titel))
											.setMessage(activity.getString(R.string.confirm_update))
											.setPositiveButton(
													activity.getString(R.string.Yes),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															updateMode = 0;
															controlUpdater.reset();
															state = ClientState.CONTROL;
														}
													})
											.setNegativeButton(
													activity.getString(R.string.No),
													null).show();
								}
							});
							break;
						// While pendingAction stays 8 this inner loop calls state_machine again
						// and again, so the transfer runs without polling until the updater
						// reports ready and onControlFinished clears the action.
						case 8: // firmware update running
							if (controlUpdater.is_ready()) {
								onControlFinished();
								break;
							}
							controlUpdater.state_machine(updateStream);
							if (controlUpdater.is_ready()) {
								onControlFinished();
							}
							break;
						// Needs a valid password, then forwards custom button 12 to the activity.
						case 10:
							if (!activity.isPasswordOk()) {
								pendingAction = 0;
								break;
							}
							activity.onCustomButtonClick(12);
							pendingAction = 0;
							break;
						// Confirming opens updateUri as the firmware stream in mode 1; a URI
						// without a path shows an error toast instead.
						case 11: // firmware update from file
							if (updateUri != null) {
								pendingAction = 0;
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(activity)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setTitle(activity.getString(R.string.update_titel))
												.setMessage(activity.getString(R.string.confirm_update))
												.setPositiveButton(
														activity.getString(R.string.Yes),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																try {
																	if (updateUri.getPath() != null) {
																		updateStream = activity.getContentResolver().openInputStream(updateUri);
																		updateMode = 1;
																		controlUpdater.reset();
																		state = ClientState.CONTROL;
																	} else {
																		handler.post(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(activity.getApplicationContext(), "Wrong update file.", Toast.LENGTH_SHORT).show();
																			}
																		});
																	}
																} catch (FileNotFoundException e) {
																	e.printStackTrace();
																}
															}
														})
												.setNegativeButton(
														activity.getString(R.string.No),
														null).show();
									}
								});
							}
							break;
						case 17: // bms update from file
						case 19: // bms update from resource
							// Captured as a final local before pendingAction is cleared so the
							// dialog callback still knows the source: 1 for file, 0 for resource.
							final int updateSource = pendingAction == 17 ? 1 : 0;
							pendingAction = 0;
							if (activity.getPasswordLevel() < 1) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity.getApplicationContext(), "Access denied", Toast.LENGTH_SHORT).show();
									}
								});
								break;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(activity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(activity.getString(R.string.update_titel))
											.setMessage(activity.getString(R.string.confirm_update))
											.setPositiveButton(
													activity.getString(R.string.Yes),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															bmsUpdater.setUpdateSource(updateSource);
															pendingAction = 18;
														}
													})
											.setNegativeButton(
													activity.getString(R.string.No),
													null).show();
								}
							});
							break;
						// Set by the BMS confirm dialog; arms the watchdog and starts the BMS
						// state machine.
						case 18:
							pendingAction = 0;
							watchdogCounter = watchdogReset;
							state = ClientState.BMS;
							break;
						default:
							break;
						}
					}

					// Waits while the bootloader dialog is up; the flag is cleared by its OK
					// button or by message 13 ten seconds after showing.
					while (dialogShowing)
						Thread.sleep(15);
					switch (state) {
					case NONE: // nothing to do
						break;
					// Writes 0, then 5, then 0 to one parameter; each later step waits until
					// isUserChanged is cleared again, which marks the previous write as done.
					case FLASH:
						flashParameter = activity.addParameterToRequestQueue(-1882678512);
						flashParameter.setValue(0);
						flashParameter.isUserChanged = true;
						activity.initFlashParamsStatus();
						state = ClientState.FLASH1;
						break;
					case FLASH1:
						if (flashParameter.isUserChanged) {
							break;
						}
						flashParameter.setValue(5);
						flashParameter.isUserChanged = true;
						state = ClientState.FLASH2;
						break;
					case FLASH2:
						if (flashParameter.isUserChanged) {
							break;
						}
						activity.setFlashParamsStatus(2);
						flashParameter.setValue(0);
						flashParameter.isUserChanged = true;
						state = ClientState.NONE;
						break;
					// Once preprocess accepts, the queue is cleared; a resource update with
					// wifi_board_model 0 is cancelled with a log message, otherwise CONTROL1
					// follows.
					case CONTROL: // firmware update
						if (controlUpdater.preprocess(lastResponseTime)) {
							requestQueue.clear();
							if (updateMode == 0
									&& controlUpdater.wifi_board_model == 0) {
								activity.addLog(String
										.format("\n%s\n",
												activity.getString(R.string.C1_detected_update_canceled)));
								state = ClientState.NONE;
							} else {
								stateStartTime = System
										.currentTimeMillis();
								state = ClientState.CONTROL1;
							}
						}
						break;
					// An automatic update (updateConfirmed) starts at once, reopening the file in
					// mode 1; for the ac device class it also starts at once, otherwise the user
					// is asked first.
					case CONTROL1:
						state = ClientState.NONE;
						if (updateConfirmed) {
							if (updateMode == 1
									&& updateUri != null) {
								updateStream = activity
										.getContentResolver()
										.openInputStream(updateUri);
							}
							pendingAction = 8;
						} else {
							firmwareVersion = null;
							if (activity.inverterClass == MainActivity.INVERTER_CLASS.ac) {
								pendingAction = 8;
								break;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(activity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(activity.getString(R.string.update_titel))
											.setMessage(activity.getString(R.string.confirm_update_100))
											.setPositiveButton(
													activity.getString(R.string.Yes),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															pendingAction = 8;
														}
													})
											.setNegativeButton(
													activity.getString(R.string.No),
													null).show();
								}
							});
						}
						break;
					// Runs postprocess until it reports done, then unlocks orientation and returns
					// to NONE.
					case CONTROL_POSTPROCESS:
						if (controlUpdater.postprocess()) {
							activity.unlockOrientation();
							updateConfirmed = false;
							state = ClientState.NONE;
						}
						break;
					// Clears the queue and queues only the BMS command and the two verify
					// parameters, so polling serves the update alone; negotiation starts with
					// protocol proposal 0.
					case BMS:
						requestQueue.clear();
						activity.unregisterBroadcastReceiver();
						bmsCommandParameter = activity.addParameterToRequestQueue(1705265816);
						verifyParameters[0] = activity.addParameterToRequestQueue(1161406164);
						verifyParameters[1] = activity.addParameterToRequestQueue(2053628731);
						// protocol negotiation
						stateStartTime = System.currentTimeMillis();
						bmsUpdater.running = true;
						bmsUpdater.protocol_proposal = 0;
						activity.addLog("Select protocol ");
						state = ClientState.BMS_CLR_RESPONSE;
						break;
					// Zeroes both verify values on the device so a stale answer is not mistaken
					// for a reply to the next command.
					case BMS_CLR_RESPONSE:
						verifyParameters[0].setValue(0).isUserChanged = true;
						verifyParameters[1].setValue(0).isUserChanged = true;
						state = ClientState.BMS_SEND_UPD;
						break;
					// After both zero writes are sent, builds a 12-char command: command byte 0,
					// the word "Update", the proposed protocol at index 7 and zeros; loadWords
					// derives the words the device should echo. 30 s overall without success
					// fails.
					case BMS_SEND_UPD:
						if (System.currentTimeMillis() - stateStartTime > 30 * 1000) {
							activity.addLog(" failed\n");
							state = ClientState.BMS_FAIL;
							break;
						}
						if (!verifyParameters[0].isUserChanged
								&& !verifyParameters[1].isUserChanged) {
							activity.addLog(String.format("%d-", bmsUpdater.protocol_proposal));
							bmsCommandParameter.array = new char[12];
							bmsCommandParameter.array[0] = 0; // cmd
							bmsCommandParameter.array[1] = 'U';
							bmsCommandParameter.array[2] = 'p';
							bmsCommandParameter.array[3] = 'd';
							bmsCommandParameter.array[4] = 'a';
							bmsCommandParameter.array[5] = 't';
							bmsCommandParameter.array[6] = 'e';
							bmsCommandParameter.array[7] = (char) bmsUpdater.protocol_proposal;
							bmsUpdater.loadWords();
							bmsCommandParameter.modified = true;
							bmsCommandParameter.isUserChanged = true;
							bmsUpdater.timestamp = System.currentTimeMillis();
							state = ClientState.BMS_RESP_UPD;
						}
						break;
					case BMS_RESP_UPD:
						// The echo must match words[0] fully and the low 24 bits of words[1]; the
						// top byte of the second verify value is the device's protocol. A mismatch
						// with proposal 0 retries with 1, otherwise negotiation fails; without an
						// echo the command is resent every 2 s until 30 s pass.
						if (!bmsCommandParameter.isUserChanged
								&& (bmsUpdater.words[0] == verifyParameters[0].getIntValue())
								&& (bmsUpdater.words[1] & 0xFFFFFF) == (verifyParameters[1]
										.getIntValue() & 0xFFFFFF)) {
							bmsUpdater.protocol = (verifyParameters[1].getIntValue() >> 24) & 0xFF;
							activity.addLog(String.format("%d", bmsUpdater.protocol));
							if (bmsUpdater.protocol != bmsUpdater.protocol_proposal) {
								if (bmsUpdater.protocol_proposal < 1) {
									bmsUpdater.protocol_proposal = 1;
									state = ClientState.BMS_CLR_RESPONSE;
								} else {
									activity.addLog("\nnegotiation failed\n");
									state = ClientState.BMS_FAIL;
								}
							} else {
								state = ClientState.BMS_PREP_HEX;
							}
						} else {
							if (System.currentTimeMillis() - bmsUpdater.timestamp > 2000) {
								if (System.currentTimeMillis() - stateStartTime > 30 * 1000) {
									activity.addLog("failed\n");
									state = ClientState.BMS_FAIL;
								} else {
									state = ClientState.BMS_CLR_RESPONSE;
								}
							}
						}
						break;
					// The resource image depends on the negotiated protocol; file input comes from
					// the activity's chosen URI. The hex is then parsed by bmsUpdater on its own
					// thread.
					case BMS_PREP_HEX:
						if (bmsUpdater.getUpdateSource() == 0) { // from resource
							InputStream s;
							if (bmsUpdater.protocol == 0) {
								s = activity.getResources()
										.openRawResource(
												R.raw.bms_master);
								activity.addLog("resource file for BMS1\n");
							} else {
								s = activity.getResources()
										.openRawResource(
												R.raw.bms2_master);
								activity.addLog("resource file for BMS2\n");
							}
							bmsUpdater.setInputStream(s);
						} else { // from selected file
							InputStream stream;
							try {
								stream = activity
										.getContentResolver()
										.openInputStream(
												activity.updateBMSUri);
								activity.addLog(String
										.format("file %s\n",
												activity.updateBMSUri
														.getLastPathSegment()));
								bmsUpdater.setInputStream(stream);
							} catch (FileNotFoundException e) {
								Log.i("Heiphoss", e.getMessage());
								activity.addLog(e.getMessage() + "\n");
								state = ClientState.BMS_FAIL;
								break;
							}
						}
						bmsUpdater.reset();
						new Thread(bmsUpdater).start();
						stateStartTime = System.currentTimeMillis();
						state = ClientState.BMS_PARSE_HEX;
						break;
					case BMS_PARSE_HEX:
						// State -1 from the updater means parsing finished; the array grows to 8
						// header chars plus 256 data chars for block transfer. Parsing longer than
						// 30 s fails.
						if (bmsUpdater.state == -1) {
							stateStartTime = System
									.currentTimeMillis();
							activity.addLog("Total bytes: "
									+ bmsUpdater.blocks.size()
									* 256 + "\n");
							activity.lockOrientation();
							activity.setUpdateProgress(0, "", "");
							activity.addLog("Send data...");
							bmsCommandParameter.array = new char[8 + 256];
							bmsUpdater.doneBlocks = 0;
							state = ClientState.BMS_SEND_BLOCK;
						} else if (System.currentTimeMillis()
								- stateStartTime > 30 * 1000) {
							activity.addLog("timeout\n");
							state = ClientState.BMS_FAIL;
						}
						break;
					// The 100 s limit is measured from the last acknowledged block. Each frame
					// holds command 1, the top three bytes of the block address, the block CRC in
					// chars 4 and 5, two zero flag chars and 256 data chars; for block 0 the
					// progress text reads "256 Bytes".
					case BMS_SEND_BLOCK:
						if (System.currentTimeMillis() - stateStartTime > 100 * 1000) {
							activity.addLog("timeout\n");
							state = ClientState.BMS_FAIL;
						} else if (bmsUpdater.doneBlocks >= bmsUpdater.blocks.size()) {
							activity.addLog("done\nVerify...");
							stateStartTime = System.currentTimeMillis();
							state = ClientState.BMS_VERIFY;
						} else {
							activity.setUpdateProgress(
									bmsUpdater.getProgress(),
									String.format("%d Bytes",
											(bmsUpdater.doneBlocks + 1) * 256),
											"");
							Block block = bmsUpdater.blocks
									.get(bmsUpdater.doneBlocks);
							bmsCommandParameter.array[0] = 1; // cmd
							bmsCommandParameter.array[1] = (char) (block.baseAddress >> 24 & 0xFF);
							bmsCommandParameter.array[2] = (char) (block.baseAddress >> 16 & 0xFF);
							bmsCommandParameter.array[3] = (char) (block.baseAddress >> 8 & 0xFF);
							bmsCommandParameter.array[6] = 0; // flags
							bmsCommandParameter.array[7] = 0; // flags
							// Register 2 is used only for the data, so the CRC is complete before
							// it is written into the header.
							resetCrc(2);
							for (int j = 0; j < 256; j++) {
								bmsCommandParameter.array[8 + j] = (char) block.data[j];
								updateCrc(block.data[j], 2);
							}
							bmsCommandParameter.array[4] = (char) ((crcRegisters[2] >> 8) & 0xFF);
							bmsCommandParameter.array[5] = (char) (crcRegisters[2] & 0xFF);
							bmsUpdater.loadWords();
							bmsUpdater.words[1] = bmsUpdater.words[1] & 0xFFFF; // ignore
																				// flags
																				// in
																				// word[1]
							bmsUpdater.flags = ((crcRegisters[2] & 0xFF) << 8) | ((crcRegisters[2] & 0xFF00) >> 8);
							bmsCommandParameter.modified = true;
							bmsCommandParameter.isUserChanged = true;
							bmsUpdater.timestamp = System
									.currentTimeMillis();
							state = ClientState.BMS_RESP_SEND;
						}
						break;
					// Forces an immediate send and fresh reads of both verify values on every
					// pass. A match on words[0] and the low 16 bits of the second value
					// acknowledges the block; after 3 s without it a repeat is counted and the
					// same block is resent, since doneBlocks is unchanged.
					case BMS_RESP_SEND:
						lastPollTime = 0;
						lastRequestSentTime = 0;
						verifyParameters[0].needsRefresh = true;
						verifyParameters[1].needsRefresh = true;
						if ((bmsUpdater.words[0] == verifyParameters[0].getIntValue())
								&& (bmsUpdater.words[1] == (verifyParameters[1].getIntValue() & 0xFFFF))) {
							bmsUpdater.doneBlocks++;
							watchdogCounter = watchdogReset;
							stateStartTime = System
									.currentTimeMillis();
							state = ClientState.BMS_SEND_BLOCK;
						} else {
							if (System.currentTimeMillis()
									- bmsUpdater.timestamp > 3 * 1000) {
								bmsUpdater.incRepeats();
								state = ClientState.BMS_SEND_BLOCK;
							}
						}
						break;
					// Recomputes the CRC over all blocks in bmsUpdater and sends command 3 with
					// the 24-bit total length and 32-bit CRC; 10 blocks give 2560, sent as 0x00,
					// 0x0A, 0x00.
					case BMS_VERIFY:
						int totalLength = bmsUpdater.blocks.size()
								* 256;
						bmsUpdater.resetCrc();
						bmsUpdater.doneBlocks = 0;
						while (bmsUpdater.doneBlocks < bmsUpdater.blocks
								.size()) {
							Block block = bmsUpdater.blocks
									.get(bmsUpdater.doneBlocks);
							bmsUpdater.updateCrc(block.data);
							bmsUpdater.doneBlocks++;
						}
						bmsUpdater.captureCrc();
						bmsCommandParameter.array = new char[8];
						bmsCommandParameter.array[0] = 3; // cmd
						bmsCommandParameter.array[1] = (char) ((totalLength >> 16) & 0xFF);
						bmsCommandParameter.array[2] = (char) ((totalLength >> 8) & 0xFF);
						bmsCommandParameter.array[3] = (char) (totalLength & 0xFF);
						bmsCommandParameter.array[4] = (char) ((bmsUpdater.crcResult >> 24) & 0xFF);
						bmsCommandParameter.array[5] = (char) ((bmsUpdater.crcResult >> 16) & 0xFF);
						bmsCommandParameter.array[6] = (char) ((bmsUpdater.crcResult >> 8) & 0xFF);
						bmsCommandParameter.array[7] = (char) (bmsUpdater.crcResult & 0xFF);
						bmsUpdater.loadWords();
						bmsCommandParameter.isUserChanged = true;
						bmsCommandParameter.modified = true;
						bmsUpdater.timestamp = System.currentTimeMillis();
						state = ClientState.BMS_RESP_VERIFY;
						break;
					case BMS_RESP_VERIFY:
						// Both verify values must match the expected words exactly; without that
						// the verify command is rebuilt and resent each second until 15 s pass.
						if ((System.currentTimeMillis() - stateStartTime) > 15 * 1000) {
							activity.addLog("failed\n");
							state = ClientState.BMS_FAIL;
						} else if ((bmsUpdater.words[0] == verifyParameters[0]
								.getIntValue())
								&& (bmsUpdater.words[1] == verifyParameters[1]
										.getIntValue())) {
							activity.addLog("OK\nFlash...");
							stateStartTime = System.currentTimeMillis();
							state = ClientState.BMS_FLASH;
						} else {
							if (System.currentTimeMillis()
									- bmsUpdater.timestamp > 1 * 1000) {
								activity.addLog(".");
								state = ClientState.BMS_VERIFY;
							}
						}
						break;
					// Reuses the 8-char array from the verify step for the "Flash" command.
					case BMS_FLASH:
						bmsCommandParameter.array[0] = 0; // cmd
						bmsCommandParameter.array[1] = 'F';
						bmsCommandParameter.array[2] = 'l';
						bmsCommandParameter.array[3] = 'a';
						bmsCommandParameter.array[4] = 's';
						bmsCommandParameter.array[5] = 'h';
						bmsCommandParameter.array[6] = 0;
						bmsCommandParameter.array[7] = 0;
						bmsUpdater.loadWords();
						bmsCommandParameter.modified = true;
						bmsCommandParameter.isUserChanged = true;
						bmsUpdater.timestamp = System
								.currentTimeMillis();
						state = ClientState.BMS_RESP_FLASH;
						break;
					case BMS_RESP_FLASH:
						if (bmsUpdater.words[0] == verifyParameters[0]
								.getIntValue()
								&& bmsUpdater.words[1] == verifyParameters[1]
										.getIntValue()) {
							activity.addLog("OK\n");
							state = ClientState.BMS_OK;
						} else if ((System.currentTimeMillis() - stateStartTime) > 15 * 1000) {
							activity.addLog("failed\n");
							state = ClientState.BMS_FAIL;
						} else if (System.currentTimeMillis()
								- bmsUpdater.timestamp > 1 * 1000) {
							activity.addLog(".");
							state = ClientState.BMS_FLASH;
						}
						break;
					// Failure still goes through BMS_OK so the cleanup always runs.
					case BMS_FAIL:
						activity.addLog("Update failed\n");
						state = ClientState.BMS_OK;
						break;
					case BMS_OK:
						// running must be false before resetRequestQueue, which returns early
						// during a BMS update; onConnected re-registers the broadcast receiver
						// removed in BMS.
						bmsUpdater.running = false;
						resetRequestQueue();
						activity.unlockOrientation();
						activity.setUpdateProgress(0, "", "");
						activity.addLog("Elapsed time: "
								+ formatTime(System.currentTimeMillis()
										- bmsUpdater.startTime) + "\n");
						state = ClientState.NONE;
						onConnected();
						break;
					}

					// timer based request
					if (System.currentTimeMillis() - lastPollTime > 200 || pendingParameter != null) {
						Parameter refresh = pendingParameter;
						if (refresh != null) {
							pendingParameter = null;
						} else {
							refresh = nextPollParameter();
						}
						if (refresh != null) {
							lastPollTime = System.currentTimeMillis();
							refresh.modified = false;

							// The BMS command expects no read response, so it is marked sent right
							// away instead of pending; the state machine waits on that cleared
							// flag.
							if (refresh.hash_code == 1705265816) {
								refresh.isUserChanged = false; // BMS
																// communication
																// is
																// asymmetric
								refresh.modified = false;
							} else {
								refresh.isPending = true;
							}

							// The first data-log parameter with a logger index becomes
							// logRequestParameter for requestDataLog; in demo mode its history is
							// filled at once, and one hash is also answered by processInput with
							// generated black-box entries.
							if (logRequestParameter == null
									&& refresh.requested) {
								if (activity
										.getDataLoggerIndex(refresh.hash_code) != null) {
									logRequestParameter = refresh;
									if (isDemo()) {
										refresh.isPending = false;
										refresh.isUserChanged = false;
										logRequestParameter = null;
										fillHistoryByHash(refresh);
										if (refresh.hash_code == 1865971388) {
											pendingDataLogParameter = refresh;
										}
									}
								}
							}

							// Only data-log parameters get their timestamp here; nextPollParameter
							// uses it for its 3000 ms resend check.
							if (refresh.requested) { // reset DataLog
													// response Timeout
													// only for flagged
								refresh.lastRequestTime = System
										.currentTimeMillis(); // parameter
							}

							// Does nothing unless the protocol is 1 and the parameter has an
							// array.
							sendParameterWrite(refresh);
							// A write restarts a watchdog that already ran out.
							if (watchdogCounter == 0) {
								watchdogCounter = watchdogReset; // user
																	// trigger
																	// communication
							}
						}
					}

					// Read polling pauses while the bootloader connection is allowed. One queue
					// entry is checked per pass and the index wraps; an empty queue throws on get,
					// which is ignored.
					if (!controlUpdater.isAllowedConnectBootloader()) {
						refreshPending = false;
						// poll parameter list
						if (++i >= requestQueue.size())
							i = 0;
						try {
							Parameter parameter = requestQueue.get(i);
							if (parameter != null
									&& parameter.isReadAllowed(3)) {
								// Skips the BMS command, data-log parameters and, during a BMS
								// update, everything except the two verify parameters.
								if (!(parameter.hash_code == 1705265816
										|| parameter.requested
										|| (bmsUpdater.running
												&& (parameter.hash_code != 1161406164) && (parameter.hash_code != 2053628731)))) {

									if (parameter.connection_version != connectionVersion) {
										parameter.needsRefresh = true;
										parameter.connection_version = connectionVersion;
									}

									// Each parameter is read at most once per 2 s. Read-only
									// parameters other than type 9, and the one excluded hash, are
									// read every time; writable and type-9 parameters only when
									// flagged for refresh, user change or pending.
									if (System.currentTimeMillis()
											- parameter.lastRequestTime > 2000) {
										if (parameter.needsRefresh
												|| parameter.isUserChanged
												|| parameter.isPending
												|| !((parameter.type == 9 || !parameter
														.isReadOnly())
														&& parameter.hash_code != -1062795441)) {
											parameter.lastRequestTime = System
													.currentTimeMillis();
											requestParameter(parameter);
											commStats.updateIntervalA();
											lastRequestSentTime = System
													.currentTimeMillis();
										}
									}
								}
							}
						} catch (Exception e) {
							// polling errors are ignored
						}
					}

					// Throughput is shown once a second only while no update runs; during updates
					// the counter is just reset.
					if (state == ClientState.NONE) {
						now = System.currentTimeMillis();
						if (now - lastStatusTime > 1000) {
							activity.setUpdateProgress(0, "", String.format("input stream %d byte/s", byteCounter));
							lastStatusTime = now;
							if (byteCounter > 5000
									&& activity.ssm.setup_state == 0) {
								Log.i("Heiphoss", "OnlineOsci detected!");
								selectDemoItem();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity.getApplicationContext(), "OnlineOsci detected", Toast.LENGTH_SHORT).show();
									}
								});
							}
							byteCounter = 0;
						}
					} else {
						byteCounter = 0;
					}

					// processInput returns after the first complete frame, leaving later bytes in
					// the stream for the next pass.
					if (processInput() == 1) {
						watchdogCounter = watchdogReset; // user trigger
															// communication
						if (updateAvailable && bootloaderRequested
								&& !updateConfirmed) {
							bootloaderRequested = false;
							updateCount++;
							updateConfirmed = true;
							controlUpdater.reset();
							state = ClientState.CONTROL;
						}
						// A new BMS detected by onBmsVersion first queues battery.status2; once
						// that parameter is updated with bits 0x4100 clear, one BMS update starts
						// and bmsUpdateDone blocks repeats.
						if (bmsDetected && bmsRequested && !bmsUpdateDone) {
							Parameter p = activity.getParameterById("battery.status2");
							if (!requestQueue.contains(p)) {
								requestQueue.add(p);
								p.isUpdated = false;
							}
							else {
								if (p.isUpdated && (p.getIntValue() & 0x4100) == 0) {
									bmsRequested = false;
									bmsDetectCount++;
									bmsUpdateDone = true;
									state = ClientState.BMS;
								}
							}
						}
						commStats.updateIntervalB();
						// updateParameter
						if (responseHashCode != 983918076) {
							refreshPending = true;

							activity.updateParameter(
									responseHashCode, responseValue,
									responseBuffer, dataLength,
									commandType, lastParameter);
							// The device-name parameter also becomes the item's description shown
							// in the list.
							if (responseHashCode == -339335369) {
								if (deviceNameParameter == null) {
									deviceNameParameter = getParameter(responseHashCode);
								}
								selectedItem.description = deviceNameParameter.getEdit();
							}
						}
						// The connection banner and list are refreshed at most once a second.
						if (System.currentTimeMillis() - lastUIUpdateTime > 1000) {
							lastUIUpdateTime = System.currentTimeMillis();
							activity.setConnected(true,
									selectedItem.description,
									selectedItem.name);
							activity.notifyDataSetChanged(0);
						}
						selectedItem.online = true;
					} else if (selectedItem != null) {
						if (magicWindow == 1358366123) {
							magicWindow = 0;
							if (controlUpdater
									.isAllowedConnectBootloader()) {
								activity.setConnected(true,
										selectedItem.description
												+ " UPDATE",
										selectedItem.name);
							} else {
								activity.setConnected(true,
										selectedItem.description,
										selectedItem.name);
							}
						}
						try {
							requestDataLog();
						} catch (NumberFormatException ex) {
							Log.i("Heiphoss", ex.toString());
						}
						if (System.currentTimeMillis() - watchdogTimer > 1000) { // seconds
							// Bootloader mode ends after BOOTLOADER_TIMEOUT without bootloader
							// bytes; the version is queried again and the dialog closed.
							if (controlUpdater
									.isAllowedConnectBootloader()
									&& System.currentTimeMillis()
											- lastResponseTime > BOOTLOADER_TIMEOUT) {
								controlUpdater
										.setAllowConnectBootloader(false);
								queueParameterByName("svnversion");
								if (currentDialog != null
										&& currentDialog.isShowing()) {
									currentDialog.dismiss();
									dialogShowing = false;
								}
							}
							// Protocol 1 only in practice, since bufferedOutput is set only for
							// socket connections; a single zero byte is sent after about 10 s of
							// silence.
							if (watchdogCounter < 10 && !isDemo()
									&& bufferedOutput != null) { // ping keeps connection open
								Log.i("Heiphoss", "ping");
								bufferedOutput.write(0);
								bufferedOutput.flush();
							}
							watchdogTimer = System.currentTimeMillis();
							watchdogCounter--;
							// The UI shows disconnected at 0, and the connection is dropped after
							// one more second below -1.
							if (watchdogCounter <= 0) {
								activity.setConnected(false, selectedItem.description, selectedItem.name);
								if (watchdogCounter < -1) {
									Thread.sleep(1000);
									reason = "timeout";
									break connection; // received no valid answer
								}
							}
						}
					}
					// The loop continues while a connectable item stays selected; otherwise the
					// connection is torn down below.
					if (selectedItem != null && selectedItem.selected
							&& selectedItem.protocol != 0
							&& selectedItem.protocol != 11) {
						Thread.sleep(15);
						if (!running) {
							reason = "thread stopped from outside";
						}
						continue;
					}
					Log.i("Heiphoss",
							"Lost connection : no valid ip selected");
					reason = "no valid ip selected";
					// Clears history, black box data and flags, and resets the parameter root so
					// the next connection starts from a fresh view.
					clearLogs();
					activity.black_box_db.clear();
					clearParameterFlags();
					activity.setActualParameterRoot(activity
							.getParameterById(-771286644)); // needs
																	// to
																	// be
																	// reset
																	// in
																	// case
																	// inverter
																	// is
																	// unplugged
					if (selectedItem != null) {
						activity.setConnected(false,
								selectedItem.description,
								selectedItem.name);
					} else {
						activity.setConnected(false, null, null);
					}
					break;
				}
			} catch (InterruptedException ex) { // client thread stopped from outside
				reason = ex.getMessage();
				running = false;
			} catch (IOException ex) { // connect exception
				reason = ex.getMessage();
			}

			// Closing errors are ignored; the next attempt opens new streams.
			try {
				if (inputStream != null)
					inputStream.close();
				if (bufferedOutput != null)
					bufferedOutput.close();
				if (socket != null)
					socket.close();
			} catch (IOException ex) {
			}
			Log.i("Heiphoss", "close connection due to " + reason);
			activity.setConnected(false, null, null);
			// A null output lets the ping check skip while disconnected.
			bufferedOutput = null;

			if (running) {
				try {
					Thread.sleep(1 * 1000);// wait 1 sec before reconnect
				} catch (InterruptedException e) {
					e.printStackTrace();
					running = false;
				}
			}
		}
	}

	/**
	 * Parameter to write on the next pass, ahead of the round-robin order; set through
	 * setPendingParameter.
	 */
	public Parameter pendingParameter = null;
	public int bmsDetectCount;

	/**
	 * Type 8 parameters are not queued themselves: under "cells_battery0" or "cells_battery1" the
	 * battery cells entry with the id's last character is queued instead, so an id ending in '3'
	 * queues "battery.cells[3]". Others are added once, marked requested if they are data-log
	 * parameters, and their chain is queued recursively. Every non-type-8 call marks needsRefresh;
	 * null passes through.
	 */
	public Parameter enqueueParameter(Parameter p) {
		if (p == null) {
			return p;
		}
		if (p.type == 8) {
			if (p.root != null) {
				if (p.root.id.equals("cells_battery0")) {
					enqueueParameter(activity.getParameterById("battery."
							+ "cells["
							+ p.id.subSequence(p.id.length() - 1, p.id.length())
							+ "]"));
				} else {
					if (p.root.id.equals("cells_battery1")) {
						enqueueParameter(activity.getParameterById("battery_placeholder[0]."
								+ "cells["
								+ p.id.subSequence(p.id.length() - 1, p.id.length())
								+ "]"));
					}
				}
			}
			return p;
		}
		if (!(requestQueue.contains(p))) {
			if (activity.isDataLogParameter(p)) {
				p.requested = true; // requires response
			}
			requestQueue.add(p);
			if (p.chain != null) {
				enqueueParameter(p.chain);
			}
			p.isUpdated = false;
		}
		p.needsRefresh = true;
		return p;
	}

	/**
	 * Created through the no-argument constructor, so it is bound to the looper of the thread that
	 * builds this object. Message 13 is sent 10 s after the bootloader dialog opens and closes it
	 * if still showing.
	 */
	public Handler bootloaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 13 && currentDialog != null && currentDialog.isShowing()) {
				currentDialog.dismiss();
				dialogShowing = false;
			}
		}
	};

	public Uri getUpdateUri() {
		return updateUri;
	}

	public void setUpdateUri(Uri updateUri) {
		this.updateUri = updateUri;
	}

	public boolean dialogShowing = false;
	public String unusedString = null;
	public Parameter unusedParameter = null;
	public AlertDialog currentDialog;

	/**
	 * A known address only gets its description (if given) and online flag updated, and an offline
	 * report also selects it. New items are added later through the handler, so the returned item
	 * is not yet in scanItems when this returns.
	 */
	public ScanItem addScanItem(String address, String description,
			int protocol, boolean online) {

		for (ScanItem item : scanItems) {
			if (item.name.equals(address)) {
				if (description != null) {
					item.description = description;
				}
				item.online = online;
				if (!online) {
					selectScanItem(address);
				}
				return item;
			}
		}

		if (description == null) {
			description = "";
		}
		final ScanItem scanItem = new ScanItem(address, description, protocol);
		scanItem.online = online;
		handler.post(new Runnable() {
			@Override
			public void run() {
				scanItems.add(scanItem);
			}
		});

		activity.notifyDataSetChanged(0);
		return scanItem;
	}

	public Handler handler = new Handler();

	/**
	 * Tests each known item and the direct address on port 8899 first, then sweeps last octets 0
	 * to 255 of each base network, reusing 256 checker slots. Found devices are added online, and
	 * each slot's state is set to -1 so it is reported once; with no free slot it polls every 5 ms
	 * until all addresses are dispatched and no check is running.
	 */
	public void scanNetwork(String gw) {
		ArrayList<String> startingNetworks = new ArrayList<String>();
		activity.notifyDataSetChanged(1);
		// grey out all old entries;
		startingNetworks.add(gw);
		final String devIP = activity.additionalScanIPBase;
		if (devIP != null && !devIP.equals("")) {
			startingNetworks.add(activity.additionalScanIPBase);
		}
		// first we check all IPs of the received items
		SocketCheckerThread[] threads = new SocketCheckerThread[256];
		int threadIndex = 0;

		for (ScanItem item : scanItems) {
			Log.i("Heiphoss", "check address (from the list) " + item.name
					+ " in thread " + threadIndex);
			threads[threadIndex] = new SocketCheckerThread(item.name, 8899,
					activity);
			for (String s : startingNetworks) {
				if (!replaceLastOctet(s, 0)
						.equals(replaceLastOctet(item.name, 0))) {
					continue;
				}
				break;
			}

			Thread tA = new Thread(threads[threadIndex]);
			tA.start();
			threadIndex++;
		}
		Log.i("Heiphoss", "check address (from the list) " + SocketCheckerThread.directAddress
				+ " in thread " + threadIndex);
		threads[threadIndex] = new SocketCheckerThread(SocketCheckerThread.directAddress, 8899,
				activity);
		Thread tA = new Thread(threads[threadIndex]);
		tA.start();

		// check all interfaces of the scanner
		for (String owngw : startingNetworks) {
			Log.i("Heiphoss", "check base " + owngw);
			int a;
			int foundLastOctet = 0;
			boolean threadWorking = true;
			while (threadWorking) {
				threadWorking = false;

				// The first slot that is empty or no longer checking (state not 0) is reused for
				// the next address.
				int idleIndex = -1; // for all threads
				for (a = 0; a < 256; a++) {
					if (threads[a] != null) {
						if (threads[a].state == 0) { // still checking
							threadWorking = true;
							continue;
						} else if (threads[a].state > 0) { // sensible protocol
															// detected
							Log.i("Heiphoss", "found "
									+ threads[a].checkAddress);
							addScanItem(threads[a].checkAddress,
									threads[a].descriptionString,
									threads[a].protocol, true);
							activity.notifyDataSetChanged(1);
							threads[a].state = -1;
						}
						if (idleIndex >= 0) { // we found an idle, we don't
												// evaluate the rest
							continue;
						}
					} else {
						if (idleIndex >= 0) { // we found an idle, we don't
												// evaluate the rest
							continue;
						}
					}
					idleIndex = a;
				}
				// foundLastOctet runs 0 to 255, so .0 and .255 are probed as well.
				if (idleIndex >= 0 && foundLastOctet < 256) {
					String destCheck = replaceLastOctet(owngw, foundLastOctet++);
					Log.i("Heiphoss", "check address " + destCheck + " in thread " + idleIndex);
					if (threads[idleIndex] == null) {
						threads[idleIndex] = new SocketCheckerThread(destCheck, 8899, activity);
					} else {
						// A finished slot is retargeted with Reconnect and run on a new thread.
						threads[idleIndex].Reconnect(destCheck, 8899);
					}
					tA = new Thread(threads[idleIndex]);
					tA.start();
					threadWorking = true;
				}
				else {
					// wait 5 milliseconds
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		// Removes the entries not found again.
		activity.notifyDataSetChanged(-1); // remove all greyed out entries
	}

	/**
	 * Selects items whose name matches at the top level and one level of children and deselects
	 * all others.
	 */
	public void selectScanItem(String name) {
		for (ScanItem item : scanItems) {
			if (item.name.equals(name)) {
				item.selected = true;
			} else {
				item.selected = false;
			}
			if (item.children != null) {
				for (ScanItem subItem : item.children) {
					if (subItem.name.equals(name)) {
						subItem.selected = true;
					} else {
						subItem.selected = false;
					}
				}
			}
		}
	}

	/**
	 * Selects every protocol-10 item, and the last one becomes selectedItem; without one all items
	 * are deselected and run goes idle.
	 */
	public final void selectDemoItem() {
		CopyOnWriteArrayList<ScanItem> items = scanItems;
		if (items == null) {
			return;
		}
		try {
			for (ScanItem item : items) {
				if (item.protocol == 10) {
					selectedItem = item;
					item.selected = true;
				} else {
					item.selected = false;
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Sends the low eight bits, escaping '+' and '-' with a preceding '-' that bypasses the CRC;
	 * writing '+' sends '-' then '+'. The signed byte cast still matches both characters, as they
	 * are below 128.
	 */
	public void writeByte(int data) throws IOException {
		data = (byte) (0xff & data);
		if (data == '+' || data == '-') {
			bufferedOutput.write('-');
		}
		bufferedOutput.write((byte) data);
		updateCrc((int) (byte) data, 0);
	}

	/**
	 * In demo mode the first parameter requested while none is waiting becomes the one
	 * processInput answers next.
	 */
	public void requestParameter(Parameter parameter) throws IOException {
		@SuppressWarnings("unused")
		long timeDiff = 0;

		timeDiff = System.currentTimeMillis();

		sendReadRequest(parameter.hash_code);

		if (isDemo() && (pendingDataLogParameter == null)) {
			pendingDataLogParameter = parameter;
		}
	}

	/**
	 * Returns 1 when a response is ready: in demo mode from generated values, for protocol 1 when
	 * a frame with a matching CRC is complete. Frames are '+', command, length, four hash bytes,
	 * payload and two CRC bytes; the length counts the hash bytes, so a one-byte length of 8 means
	 * 4 payload bytes.
	 */
	public int processInput() throws IOException {
		if (isDemo()) {
			// demo mode answers from generated values
			if (pendingDataLogParameter != null) {
				fillDemoValue(pendingDataLogParameter);
				responseHashCode = pendingDataLogParameter.hash_code;
				responseValue = pendingDataLogParameter.getIntValue();
				if (pendingDataLogParameter.array != null) {
					char[] array = pendingDataLogParameter.array;
					for (int i = 0; i < array.length; i++) {
						responseBuffer[i] = array[i];
					}
					dataLength = array.length;
				} else {
					dataLength = 0;
				}
				pendingDataLogParameter = null;
				return 1;
			}
		}
		if (selectedItem != null && selectedItem.protocol == 1) {
			while (inputStream.available() > 0) {
				int data = inputStream.read() & 0xff;
				// Slides each byte into the four-byte window compared with the bootloader
				// signature.
				magicWindow = (magicWindow & 0xffffff) << 8 | data;
				if (magicWindow == 1358366123) { // bootloader signature
					lastResponseTime = System.currentTimeMillis();
					watchdogCounter = watchdogReset;
					// Only the first detection asks: with bootloader mode not yet allowed and no
					// dialog open, a toast and a 10 s dialog are posted and this pass returns 0.
					if (!controlUpdater.isAllowedConnectBootloader() && !dialogShowing) {
						Log.i("Heiphoss", "Bootloader detected!");
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity.getApplicationContext(), "Update detected", Toast.LENGTH_SHORT).show();
								dialogShowing = true;
								controlUpdater.setAllowConnectBootloader(true);
								AlertDialog.Builder builder = new AlertDialog.Builder(activity)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(activity.getString(R.string.update_titel))
										.setMessage(activity.getString(R.string.confirm_stay_connected))
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialogShowing = false;
											}
										});
								if (currentDialog != null && currentDialog.isShowing()) {
									currentDialog.dismiss();
								}
								currentDialog = builder.create();
								currentDialog.show();
								bootloaderHandler.sendEmptyMessageDelayed(13, 10000L);
							}
						});
						return 0;
					}
				}
				byteCounter++;
				if (escapeNext) {
					escapeNext = false;
				} else {
					if (data == '-') { // escape character
						escapeNext = true;
						continue;
					}
					// An unescaped '+' inside a frame drops the partial frame and starts a new
					// one.
					if (data == '+' && parseState != 0) { // start of a new frame
						parseState = 0;
					}
				}
				switch (parseState) {
				case 0:
					if (data == '+') {
						resetCrc(1);
						parseState = 1;
						break;
					}
					// In bootloader mode any byte outside a frame keeps the watchdog alive.
					if (controlUpdater.isAllowedConnectBootloader()) {
						watchdogCounter = watchdogReset;
					}
					break;
				case 1: // command
					updateCrc(data, 1);
					commandType = data;
					// Command 1 drops one byte and returns to waiting; 2 and 5 use a one-byte
					// length; 3, 4 and 6 use two bytes and record the data-log response time;
					// unknown commands resynchronize.
					switch (data) {
					case 1:
						parseState = 2;
						break;
					case 2:
					case 5:
						parseState = 3;
						break;
					case 3:
					case 4:
					case 6:
						activity.data_log_last_response_time = System.currentTimeMillis();
						parseState = 4;
						remainingCount = 2;
						dataLength = 0;
						break;
					default:
						parseState = 0;
						break;
					}
					break;
				case 2:
					parseState = 0;
					break;
				case 3: // one byte length
					updateCrc(data, 1);
					// Subtracting the four hash bytes gives the payload size; values below 0 or
					// above the buffer drop the frame.
					dataLength = (data & 0xff) - 4;
					remainingCount = 4;
					parseState = 5;
					if (dataLength < 0 || dataLength > responseBuffer.length) {
						parseState = 0; // invalid frame length
					}
					break;
				case 4: // two byte length
					if (remainingCount-- > 0) {
						updateCrc(data, 1);
						// Big-endian: 0x01, 0x08 gives 264 and 260 payload bytes after the
						// subtraction.
						dataLength = data | dataLength << 8;
					}
					if (remainingCount <= 0) {
						dataLength -= 4;
						remainingCount = 4;
						parseState = 5;
						if (dataLength < 0 || dataLength > responseBuffer.length) {
							parseState = 0; // invalid frame length
						}
					}
					break;
				case 5: // hash code
					if (remainingCount-- > 0) {
						updateCrc(data, 1);
						responseHashCode = data | responseHashCode << 8;
					}
					if (remainingCount <= 0) {
						// The payload count starts fresh, and responseValue and arrayIndex are
						// cleared for the new frame.
						remainingCount = dataLength;
						responseValue = 0;
						arrayIndex = 0;
						parseState = 6;
					}
					break;
				case 6: // payload
					if (remainingCount-- > 0) {
						updateCrc(data, 1);
						responseValue = responseValue << 8 | data;
						responseBuffer[arrayIndex++] = (char) (data & 0xff);
					}
					if (remainingCount <= 0) {
						remainingCount = 2;
						checksum = 0;
						parseState = 7;
					}
					break;
				case 7: // crc
					if (remainingCount-- > 0) {
						checksum = data | checksum << 8;
					}
					if (remainingCount <= 0) {
						parseState = 0;
						// The CRC bytes themselves are not hashed; a mismatch silently drops the
						// frame and waits for the next '+'.
						if (getCrc(1) == checksum) {
							Parameter parameter = getParameter(responseHashCode);
							lastParameter = parameter;
							if (parameter != null) {
								// Stamping lastRequestTime makes the poll loop wait 2 s before
								// reading this parameter again.
								parameter.lastRequestTime = parameter.lastUpdateTime = System.currentTimeMillis();
							}
							return 1;
						}
					}
					break;
				default:
					break;
				}
			}
		}
		return 0;
	}

	/**
	 * Gives each listed hash a fixed value or one derived from the demo data; unlisted hashes keep
	 * their value.
	 */
	public final void fillDemoValue(Parameter parameter) {
		Calendar instance = Calendar.getInstance();
		instance.setTimeZone(TimeZone.getTimeZone("UTC"));
		switch (parameter.hash_code) {
		case -2119264757: parameter.setValue(203040.0F); break;
		case -1980875083: parameter.setValue(dataLog.getCurrentValue(4) / dataLog.getCurrentValue(8)); break;
		case -1978117221: parameter.setValue(696.2F); break;
		case -1952452600: parameter.setValue(dataLog.getCurrentValue(17)); break;
		case -1876231429: parameter.setValue(27.3F); break;
		case -1855882152: parameter.setValue(dataLog.getCurrentValue(18) - dataLog.getCurrentValue(7)); break;
		case -1833146325: parameter.setValue(dataLog.getCurrentValue(6) / dataLog.getCurrentValue(10)); break;
		case -1785122625: parameter.setValue(dataLog.getCurrentValue(16)); break;
		case -1712420405: parameter.setValue(0); break;
		case -1476764579:
		case -1202725639: parameter.setValue(dataLog.getCurrentValue(15)); break;
		case -1359515743: parameter.setValue(196.0F); break;
		case -1352347394: parameter.setValue(6.39583E06F); break;
		case -1341910649: parameter.setValue(dataLog.getCurrentValue(3)); break;
		case -1309710386: parameter.setValue(2.3788875E08F); break;
		case -1252285746: parameter.setValue(dataLog.getCurrentValue(2)); break;
		case -1204374260: parameter.setValue(-11.5F); break;
		case -1118465953: parameter.setValue(4345.0F); break;
		case -1118447722: parameter.setValue(1.53045E06F); break;
		case -1060339274: parameter.setValue(4.757775E07F); break;
		case -1046957477: parameter.setValue(347.9F); break;
		case -1012666256: parameter.setValue(1); break;
		case -954740229: parameter.setValue(647376.0F); break;
		case -942427015: parameter.setValue(4.57378E06F); break;
		case -821743483: parameter.setValue(dataLog.getCurrentValue(8)); break;
		case -619608741: parameter.setValue(dataLog.getCurrentValue(0)); break;
		case -617780818:
		case 1313451717: parameter.setValue(dataLog.getCurrentValue(7)); break;
		case -616191024: parameter.setValue(9.0F); break;
		case -597264040: parameter.setValue(0); break;
		case -573455664: parameter.setValue("3819M"); break;
		case -552963236: parameter.setValue(20.0F); break;
		case -484472041: parameter.setValue(40.0F); break;
		case -378595260: parameter.setValue(dataLog.getCurrentValue(21)); break;
		case -339335369: parameter.setValue("Demo Power Storage 6.0"); break;
		case -257934816: parameter.setValue(1.3F); break;
		case -255957975: parameter.setValue(34570.0F); break;
		case -244795576: parameter.setValue(4); break;
		case -228838501: parameter.setValue((dataLog.getCurrentValue(8) + dataLog.getCurrentValue(10)) * 0.866F); break;
		// Half an hour ago rounded down to five minutes: 10000 s gives 8200, then 8100.
		case -126211554: parameter.setValue(((int) (instance.getTimeInMillis() / 1000L) - 1800) / 300 * 300); break;
		case -67907945: parameter.setValue(1245.0F); break;
		case -19588142: parameter.setValue(1); break;
		case 115357525: parameter.setValue("192.168.178.63"); break;
		case 168086143: parameter.setValue(348.3F); break;
		case 184407759: parameter.setValue(dataLog.getCurrentValue(14) / dataLog.getCurrentValue(15)); break;
		case 213242395: parameter.setValue(dataLog.getCurrentValue(1)); break;
		case 278335133: parameter.setValue(130350.0F); break;
		case 449346208: parameter.setValue(dataLog.getCurrentValue(18)); break;
		case 474637919: parameter.setValue(50.0F); break;
		case 509594224: parameter.setValue(20.0F); break;
		case 625336877: parameter.setValue(dataLog.getCurrentValue(10)); break;
		case 654550897: parameter.setValue(1); break;
		case 719782898: parameter.setValue(4245.0F); break;
		case 792468861: parameter.setValue(3550.0F); break;
		case 1074725211: parameter.setValue(dataLog.getCurrentValue(14)); break;
		case 1213912905: parameter.setValue((dataLog.getCurrentValue(9) + dataLog.getCurrentValue(10)) * 0.866F); break;
		case 1421109326: parameter.setValue(dataLog.getCurrentValue(9)); break;
		case 1496682162: parameter.setValue(228.0F); break;
		case 1527828097: parameter.setValue(1); break;
		case 1597188174:
			parameter.setValue(13);
			parameter.setEdit(activity.getPrimaryStateStringFromIndex(13));
			break;
		case 1665625534: parameter.setValue((dataLog.getCurrentValue(8) + dataLog.getCurrentValue(9)) * 0.866F); break;
		case 1695293143: parameter.setValue(dataLog.getCurrentValue(5) / dataLog.getCurrentValue(9)); break;
		case 1747770785: parameter.setValue(1); break;
		case 1757152077: parameter.setValue("DE_ARN4105_1108_150917"); break;
		case 1865971388:
			// generated black box entries, one every 5 minutes
			instance.setTimeInMillis(parameter.getIntValue() * 1000L);
			instance.set(Calendar.SECOND, 0);
			instance.set(Calendar.MINUTE, 0);
			// 2328 chars leave 4 leading and 4 trailing zeros around 116 entries of 20: index (0,
			// 0, 0, i), start time, end time one minute later and 8 zero bytes. From a value at
			// 10:00 entry 0 starts at 09:55, entry 1 at 09:50.
			parameter.array = new char[2328];
			for (int i = 0; i < 116; i++) {
				int pos = i * 20 + 4;
				instance.add(Calendar.MINUTE, -5);
				char[] array = parameter.array;
				array[pos++] = 0;
				array[pos++] = 0;
				array[pos++] = 0;
				array[pos++] = (char) i;
				int start = (int) (instance.getTimeInMillis() / 1000L);
				array[pos++] = (char) (start >> 24 & 0xff);
				array[pos++] = (char) (start >> 16 & 0xff);
				array[pos++] = (char) (start >> 8 & 0xff);
				array[pos++] = (char) (start & 0xff);
				instance.add(Calendar.MINUTE, 1);
				int end = (int) (instance.getTimeInMillis() / 1000L);
				array[pos++] = (char) (end >> 24 & 0xff);
				array[pos++] = (char) (end >> 16 & 0xff);
				array[pos++] = (char) (end >> 8 & 0xff);
				array[pos++] = (char) (end & 0xff);
				instance.add(Calendar.MINUTE, -1);
				for (int j = 0; j < 8; j++) {
					array[pos++] = 0;
				}
			}
			break;
		case 1880753282: parameter.setValue(1); break;
		case 1889709903: parameter.setValue(0); break;
		case 2032446425: parameter.setValue("0065A4600001"); break;
		case 2058989637: parameter.setValue(53760.0F); break;
		default:
			break;
		}
	}

	/**
	 * Builds a protocol-1 request: the raw '+' is written outside writeByte so it is neither
	 * escaped nor hashed. A zero access code sends a read (command 1, length 4); otherwise command
	 * 'A' carries the code and length 8. The CRC over everything after '+' ends the frame.
	 */
	public void sendRequest(int hash_code, int access_code) throws IOException {
		if (selectedItem.protocol != 1) {
			return;
		}
		bufferedOutput.write('+');
		resetCrc(0);
		if (access_code == 0) {
			writeByte(1); // read
			writeByte(4); // length
		} else {
			writeByte('A');
			writeByte(8); // length
			writeByte(access_code >> 24); // access code
			writeByte(access_code >> 16);
			writeByte(access_code >> 8);
			writeByte(access_code);
		}
		writeByte(hash_code >> 24);
		writeByte(hash_code >> 16);
		writeByte(hash_code >> 8);
		writeByte(hash_code);

		// crc
		int crcResult = getCrc(0);
		writeByte(crcResult >> 8);
		writeByte(crcResult);

		bufferedOutput.flush();

	}

	public void sendReadRequest(int hash_code) throws IOException {
		sendRequest(hash_code, 0);

	}

	/**
	 * Ignored while another action is pending, so a running action is not overwritten.
	 */
	public void requestPendingAction(int pendingAction) {
		if (this.pendingAction == 0) {
			this.pendingAction = pendingAction;
		}
	}

	/**
	 * Sends the float's IEEE bit pattern through the integer path.
	 */
	public Parameter setFloatParameter(int p, float value) {
		return setIntParameter(p, Float.floatToIntBits(value));
	}

	/**
	 * Passes the raw int plus four chars holding it shifted right by 24, 16, 8 and 0 bits to
	 * updateParameter as a 4-long array.
	 */
	public Parameter setIntParameter(int p, int value) {
		char[] data = new char[4];
		data[0] = (char) (value >> 24);
		data[1] = (char) (value >> 16);
		data[2] = (char) (value >> 8);
		data[3] = (char) value;

		return activity.updateParameter(p, value, data, 4, 0, null);
	}

	/**
	 * Changes the local value and writes it to the device at once, outside the timed write.
	 */
	public void setParameterValue(int hash, int value) throws IOException {
		Parameter p = getParameter(hash);
		p.setValue(value);
		sendParameterWrite(p);
	}

	public Parameter bmsCommandParameter;

	/**
	 * Writes a parameter to a protocol-1 device. Sizes up to 251 use a one-byte length (command 2,
	 * or 'B' with a network id); larger ones use two bytes (3 or 'C'). The length counts the 4
	 * hash bytes plus any 4 id bytes, so a 4-byte value without id goes as '+', 2, 8, hash, data,
	 * CRC. At most the array's length of data bytes is sent.
	 */
	public void sendParameterWrite(Parameter p) throws IOException {
		if (selectedItem.protocol != 1) {
			return;
		}

		if (p.array == null) { // nothing to send
			return;
		}

		int length = p.getSizeOfType();
		int code = p.hash_code;

		bufferedOutput.write('+');
		resetCrc(0);
		if (length > 251) {
			if (activity.selected_bms_network_id == 0) {
				writeByte(3);
				writeByte((length + 4) >> 8);
				writeByte(length + 4);
			} else {
				writeByte('C');
				writeByte((length + 8) >> 8);
				writeByte(length + 8);
				writeByte(activity.selected_bms_network_id >> 24);
				writeByte(activity.selected_bms_network_id >> 16);
				writeByte(activity.selected_bms_network_id >> 8);
				writeByte(activity.selected_bms_network_id);
			}
		} else {
			if (activity.selected_bms_network_id == 0) {
				writeByte(2); // write
				writeByte(length + 4);
			} else {
				writeByte('B'); // write
				writeByte(length + 8);
				writeByte(activity.selected_bms_network_id >> 24);
				writeByte(activity.selected_bms_network_id >> 16);
				writeByte(activity.selected_bms_network_id >> 8);
				writeByte(activity.selected_bms_network_id);
			}
		}
		writeByte(code >> 24);
		writeByte(code >> 16);
		writeByte(code >> 8);
		writeByte(code);

		for (int i = 0; i < Math.min(p.array.length, length); i++) {
			writeByte(p.array[i]);
		}

		// crc
		int crcResult = getCrc(0);
		writeByte(crcResult >> 8);
		writeByte(crcResult);

		bufferedOutput.flush();
	}

	/**
	 * Sent raw right after connecting, without escaping or CRC; write(int) sends the low eight
	 * bits of each value.
	 */
	public void sendHandshake() throws IOException { // say welcome
		bufferedOutput.write('+');
		bufferedOutput.write(60);
		bufferedOutput.write(-31);
		bufferedOutput.flush();
	}

	public boolean refreshPending = true;
	public long lastRequestSentTime = 0;
	public boolean waitingFirmwareVersion = false;
	public boolean waitingBmsVersion = false;

	/**
	 * Recurses to the leaves and queues each one readable at level 3, marked pending and needing
	 * refresh so it is read soon.
	 */
	public void queueParameterTree(Parameter p) {
		if (p.children_array != null) {
			for (Parameter child : p.children_array) {
				queueParameterTree(child);
			}
		} else {
			if (p.isReadAllowed(3)) {
				enqueueParameter(p);
				p.needsRefresh = true;
				p.isPending = true;
				p.isUserChanged = false;
				p.isUpdated = false;
			}
		}
	}

	/**
	 * Re-arms the state after a connection or a finished BMS update; a missing bmsVersion makes
	 * the next reported version the baseline.
	 */
	public void onConnected() {
		queueParameterByName("battery.bms_software_version");
		if (bmsVersion == null) {
			waitingBmsVersion = true;
		}
		pendingAction = 0;
		initialRequest = true;
		watchdogCounter = watchdogReset; // initialize watchdog
		bmsUpdateDone = false;
		activity.registerBroadcastReceiver();
	}

	/**
	 * Returns the parameter even when it was already queued.
	 */
	public Parameter queueParameterByName(String parameterID) {
		Parameter p = activity.getParameterById(parameterID);
		enqueueParameter(p);
		return p;
	}

	/**
	 * After a firmware update the watchdog and response time restart; a failed update shows an
	 * error dialog, a good one moves to CONTROL_POSTPROCESS.
	 */
	public void onControlFinished() {
		if (firmwareVersion == null) {
			waitingFirmwareVersion = true;
		}
		pendingAction = 0;
		initialRequest = true;
		watchdogCounter = watchdogReset; // initialize watchdog
		lastResponseTime = System.currentTimeMillis();
		if (controlUpdater.is_error()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.update_failed_dlg_title)
							.setMessage(R.string.update_failed_dlg_msg)
							.setNeutralButton("OK", null).show();
				}
			});
		} else {
			state = ClientState.CONTROL_POSTPROCESS;
		}
	}

	public long lastResponseTime;
	public String firmwareVersion = null;
	public String bmsVersion = null;
	public boolean updateAvailable = false;
	public boolean bmsDetected = false;
	public boolean updateConfirmed = false;
	public boolean bmsUpdateDone = false;
	public boolean bootloaderRequested = false;
	public boolean bmsRequested = false;

	/**
	 * The first version other than "?" reported while waiting becomes the baseline; a later
	 * different one, e.g. "1240" after "1234", sets bootloaderRequested unless an update is
	 * already confirmed.
	 */
	public void onFirmwareVersion(String line) {
		if (waitingFirmwareVersion
				&& line != null
				&& !line.equals("?")) {
			waitingFirmwareVersion = false;
			firmwareVersion = line;
		}
		if (line != null && firmwareVersion != null) {
			if (updateConfirmed) {
				return;
			}
			if (!line.equals(firmwareVersion)) {
				bootloaderRequested = true;
			}
		}
	}

	/**
	 * Null and "0" are ignored, as is everything after a BMS update; the first non-"?" value
	 * becomes the baseline, and a later different value sets bmsRequested once.
	 */
	public void onBmsVersion(String bmsVersionString) {
		if (bmsVersionString != null && !bmsVersionString.equals("0")) {
			if (bmsUpdateDone) {
				return;
			}
			if (waitingBmsVersion && !bmsVersionString.equals("?")) {
				waitingBmsVersion = false;
				bmsVersion = bmsVersionString;
			}
			if (bmsVersion != null) {
				if (!bmsRequested) {
					if (!bmsVersionString.equals(bmsVersion)) {
						bmsRequested = true; // new bms detected
					}
				}
			}
		}
	}

	/**
	 * Steps of the update sequences advanced once per connection pass; NONE means normal polling.
	 */
	public enum ClientState {
		NONE, FLASH, FLASH1, FLASH2, BMS, BMS_CLR_RESPONSE, BMS_SEND_UPD, BMS_RESP_UPD, BMS_PREP_HEX, BMS_PARSE_HEX, 
		BMS_SEND_BLOCK, BMS_RESP_SEND, BMS_VERIFY, BMS_RESP_VERIFY,	BMS_FLASH, BMS_RESP_FLASH, BMS_FAIL, BMS_OK, CONTROL, CONTROL1, CONTROL_POSTPROCESS
	}

	public void setPendingParameter(Parameter parameter) {
		pendingParameter = parameter;
	}

	/**
	 * Lookup failures from the activity are turned into null.
	 */
	public Parameter getParameter(int id) {
		try {
			return activity.getParameterById(id);
		} catch (Exception e) {
			return null;
		}
	}

	public float getSmoothedValue(int i) {
		return smoothedValues[i];
	}
}
