package com.brirerex.ble.bst;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnNotificationListener;
import com.brirerex.ble.client.OnReadListener;
import com.brirerex.ble.client.OnWriteListener;
import com.brirerex.utils.Converter;
import com.brirerex.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A GATT client taking care of sending and receiving data through the Byte Sequence Transfer GATT service.
 */
public class ByteSequenceTransfer implements
		OnNotificationListener, OnReadListener, OnWriteListener {
	private static final String TAG = ByteSequenceTransfer.class
			.getSimpleName();

	/**
	 * Requested on API 21 and up. 93 leaves 90 bytes per write after the 3-byte ATT header, enough
	 * for MAX_SND_PKTS_PER_CYCLE packets of 20 bytes (60 bytes).
	 */
	private static final int MAX_MTU = 93;
	// maximum number of packets written per send cycle
	private static final int MAX_SND_PKTS_PER_CYCLE = 3;
	// number of retries for writing commands and reading response
	private static final int NUM_RETRIES = 3;
	// minimum number of requested packets when getting the missing sequences
	private static final int MIN_SN_REQ_FOR_LIMIT = 10;
	// % of maximum missing packets to accept before failing
	private static final int MISSING_SN_PERCENT_LIMIT = 40;
	// The value of the timeout while waiting for missing sequences
	private static final int DATA_TIMEOUT = 200;

	// number of retries to get a missing packet
	private static final int MAX_GET_RETRIES = 5;

	// The maximum batch that can be received in one cycle
	private int m_rcvMaxBatchSize;
	// The maximum batch that can be sent in one cycle
	private int m_sndMaxBatchSize;

	// The version reported by the peripheral
	private int m_version;

	/**
	 * In the m_newXxxState fields this means no transition is pending. Codes of the connection,
	 * receive and send machines overlap (0 is IDLE in all three), so compare a code only with its
	 * own machine's fields.
	 */
	private static final int STATE_UNDEF = -1; // START STATE

	// STATE_CONN_XXX => used for establishing the connection
	private static final int STATE_CONN_IDLE = 0;
	private static final int STATE_CONN_MTU_CHANGE_WAIT = 1;
	private static final int STATE_CONN_INIT_ACK_WAIT = 2;
	private static final int STATE_CONN_BATCH_SIZE_WAIT = 3;
	private static final int STATE_CONN_READY = 4;

	// STATE_RCV_XXX => used for receiving data
	private static final int STATE_RCV_IDLE = 0;
	private static final int STATE_RCV_INIT = 2;
	private static final int STATE_RCV_NEXT_ACK_WAIT = 3;
	private static final int STATE_RCV_READY = 4;
	private static final int STATE_RCV_TRANSFER = 5;
	private static final int STATE_RCV_READ_MAX_SN = 6;
	private static final int STATE_RCV_GET_ACK_WAIT = 7;
	private static final int STATE_RCV_GET_READY = 8;
	private static final int STATE_RCV_DATA_OK = 9;
	private static final int STATE_RCV_DATA_FAILED = 10;

	// STATE_SND_XXX => used for sending data
	private static final int STATE_SND_IDLE = 0;
	private static final int STATE_SND_SENDING = 1;
	private static final int STATE_SND_SEND_CONFIRM_WAIT = 2;
	private static final int STATE_SND_GET_NEXT_WAIT = 3;
	private static final int STATE_SND_RETRY = 4;
	private static final int STATE_SND_FAIL = 5;
	private static final int STATE_SND_SUCCESS = 6;
	
	
	private final static int GATT_LAYER_BUSY = 0x81;

	private byte[] m_lastSendingFrame = new byte[0];

	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTED = 0;

	private GATTClient m_client;

	private BluetoothGattCharacteristic m_cmdChar;
	private BluetoothGattCharacteristic m_rspChar;
	private BluetoothGattCharacteristic m_rcvChar;
	private BluetoothGattCharacteristic m_sndChar;
	private BluetoothGattCharacteristic m_dssChar;

	private boolean m_logEnabled = true;

	private int m_cmdRetry;
	private int m_rspRetry;
	private int m_sndRetry;
	private int m_getRetry; // count the number of retries when complete sequence not received
	private int m_maxRepeatBatchCount = 5;

	private int m_currentBatch = 0;

	/**
	 * Handoff between threads: callbacks write m_newConnState, and ConnectionTask copies it into
	 * m_currConnState and resets it to STATE_UNDEF before acting. Writing the current state again
	 * makes the task repeat that state's action, which is how retries are done. The receive and
	 * send machines work the same way.
	 */
	private volatile int m_currConnState;
	private volatile int m_newConnState;

	private int m_currRcvState;
	private int m_newRcvState;
	private Object m_rcvStateLock;

	private int m_currSndState;
	private int m_newSndState;
	private Object m_sndStateLock;

	private byte[] m_rcvBytes;
	private byte[] m_sndBytes;
	private byte[] m_currSndBatch;

	private ByteArrayOutputStream m_currSndPackets;
	private byte[] m_currEndSndPacket;
	private byte m_currSndAlternateFlag;

	private volatile boolean m_running;
	private volatile boolean m_receiveWorkerRunning;
	private volatile boolean m_sendWorkerRunning;

	private Queue<byte[]> m_notificationsQueue;

	private ByteSequenceTransferListener m_listener;
	private Handler m_dataTimeoutHandler;

	private Handler m_sendTimeoutHandler;
	/**
	 * Posted when SendWorkerTask runs out of packets. A new DSS notification removes it. If it
	 * fires in STATE_SND_GET_NEXT_WAIT, the last frame is written again through STATE_SND_RETRY;
	 * in any other state it does nothing.
	 */
	private final Runnable m_sendTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (m_sndStateLock) {
				logDebug("m_sendTimeoutRunnable():enter method");
				if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
					logDebug("m_sendTimeoutRunnable():new state is retry");
					m_newSndState = STATE_SND_RETRY;
				}
			}
		}
	};

	private volatile boolean m_cancelSnd;
	private boolean m_dssNextReceived;
	private boolean m_dssGetReceived;
	private int m_lastDssCounter;

	private int m_currMTU;

	// Runnable which is launched when time to wait for missing sequences occurs
	private final Runnable m_dataTimeoutRunnable = new Runnable() {
		// Runs on m_dataTimeoutHandler's thread. ReceiveParserTask removes it on each notification
		// and posts it again while packets are still expected, so it fires only after a silence.
		// READY without data goes back to INIT to request the batch again. TRANSFER without the
		// end flag reads the end SN from the peripheral. Otherwise missing packets start a GET
		// round.
		@Override
		public void run() {
			synchronized (m_rcvStateLock) {
				if (m_currRcvState == STATE_RCV_READY) {
					m_newRcvState = STATE_RCV_INIT;
				} else if (m_currRcvState == STATE_RCV_TRANSFER) {
					if (m_endReceived == false) {
						m_newRcvState = STATE_RCV_READ_MAX_SN;
					} else {
						if ((m_numSNRequested - m_numSNRetrieved) > 0) {
							logDebug("DateTimeout(STATE_RCV_TRANSFER) : Timeout reached, and not enough packets. Repeat #" + m_getRetry + " is starting !");
							m_newRcvState = STATE_RCV_GET_ACK_WAIT;
						} else {
							m_newRcvState = STATE_RCV_DATA_OK;
							logDebug("m_dataTimeoutRunnable(1) : No missing packets detected => STATE_RCV_DATA_OK");
						}
					}
				} else if (m_currRcvState == STATE_RCV_GET_READY) {					
					// m_getRetry counts silent GET rounds in a row. ReceiveParserTask zeroes it on
					// every packet received in the GET phase, so the batch fails only after
					// MAX_GET_RETRIES (5) timeouts in a row without data.
					if ((m_numSNRequested - m_numSNRetrieved) > 0) {
						m_getRetry++;

						// If max retry is reached -> fail the reception
						if (m_getRetry >= MAX_GET_RETRIES) {
							logError("ByteSequenceTranfer.m_dataTimeoutRunnable(3) : (STATE_RCV_DATA_FAILED ) state STATE_RCV_GET_READY and Max missing percent limit reached");
							m_newRcvState = STATE_RCV_DATA_FAILED;
						} else { // Start over the repeat
							m_newRcvState = STATE_RCV_GET_ACK_WAIT;
						}
					} else {
						m_newRcvState = STATE_RCV_DATA_OK;
						logDebug("m_dataTimeoutRunnable(2) : No missing packets detected => STATE_RCV_DATA_OK");
					}
				}
			}
		}
	};

	// Current size of data being received (note size may fluctuate depending on the last packet of the batch)
	// This is used for unpadding the data at the end of reception
	private int m_rcvCurrBatchSize;
	private SNIntervals m_rcvSNIntervals; // The sequence numbers which have already been received

	private int m_sndSize;

	private int m_currSndBatchIdx;
	private int m_currSNEnd;

	private int m_numSNRequested;
	private int m_numSNRetrieved;
	
	private boolean m_endReceived;

	private SNIntervals m_sndSNIntervals;


	public ByteSequenceTransfer(GATTClient client,
			BluetoothGattCharacteristic cmdChar,
			BluetoothGattCharacteristic rspChar,
			BluetoothGattCharacteristic rcvChar,
			BluetoothGattCharacteristic sndChar,
			BluetoothGattCharacteristic dssChar) {

		m_client = client;
		m_cmdChar = cmdChar;
		m_rspChar = rspChar;
		m_rcvChar = rcvChar;
		m_sndChar = sndChar;
		m_dssChar = dssChar;

		// Data frames are written without response; the peripheral reports progress and gaps
		// through DSS notifications.
		m_sndChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

		m_currConnState = STATE_CONN_IDLE;
		m_newConnState = STATE_UNDEF;

		m_currMTU = 24; // MTU is set to 24 until we request it

		m_currRcvState = STATE_UNDEF;
		m_newRcvState = STATE_UNDEF;
		m_rcvStateLock = new Object();

		m_currSndState = STATE_UNDEF;
		m_newSndState = STATE_UNDEF;
		m_sndStateLock = new Object();

		m_currSndPackets = new ByteArrayOutputStream();
		m_currEndSndPacket = new byte[BSTPacket.PACKET_SIZE]; // 1 byte sequence number + 1 byte flags + 18 bytes for the packet
		m_currSndAlternateFlag = 0;

		m_running = false;
		m_receiveWorkerRunning = false;
		m_sendWorkerRunning = false;

		m_notificationsQueue = new ConcurrentLinkedQueue<byte[]>();

		m_listener = null;
		// Handler() binds to the Looper of the constructing thread, so this object must be built
		// on a thread with a Looper, and both timeout runnables run there.
		m_dataTimeoutHandler = new Handler();
		m_sendTimeoutHandler = new Handler();

		m_cancelSnd = false;
		m_dssNextReceived = false;
		m_dssGetReceived = false;

		m_currentBatch = 0;
		// -1 lies outside the masked 0..255 counter range, so the first DSS notification is always
		// processed.
		m_lastDssCounter = -1;
		
		m_version = 0;
	}

	/**
	 * Register the listener used for communicating events with the callbacks (eg receive bytes)
	 * @param listener The listener instance
	 */
	public void registerListener(ByteSequenceTransferListener listener) {
		m_listener = listener;
	}

	/**
	 * Connect to the BST server
	 * Registers for notifications if able
	 * Launches the connection task, which starts the receive worker and parser threads
	 * @return True if connection is successful.
	 */
	public boolean connect() {
		logDebug("=====================================\n=====================================\n=====================================\n=====================================\n=====================================\n=====================================\n");

		// Link to CMD and RSP characteristics
		m_client.registerWriteListener(m_cmdChar, null, this);
		
		m_client.registerReadListener(m_rspChar, null, this);
		
		m_client.registerWriteListener(m_sndChar, null, this);

		// A count reaching NUM_RETRIES is taken as failure, and connect() then returns false
		// before any thread starts.
		int retries = 0;

		// register for receive notification and Data Status Signal
		while ((registerForReceiveNotification() == false)
				&& (retries < NUM_RETRIES)) {
			retries++;
		}
		if (retries >= NUM_RETRIES)
			return false;
		retries = 0;

		while ((registerForDataStatusNotification() == false)
				&& (retries < NUM_RETRIES)) {
			retries++;
		}
		if (retries >= NUM_RETRIES){
			return false;
		}
		
		// Reset the batch counter
				m_currentBatch = 0;
		
		m_running = true;

		// ConnectionTask waits on m_newConnState, so starting it before the first state is set is
		// harmless.
		Thread connectionThread = new Thread(new ConnectionTask());
		connectionThread.setName("ByteSequenceTransfert.ConnectionTask");
		connectionThread.start();

		// requestMTU exists only from API 21, so older devices go straight to the init command.
		if (Build.VERSION.SDK_INT >= 21) {
			m_newConnState = STATE_CONN_MTU_CHANGE_WAIT;
		} else {
			m_newConnState = STATE_CONN_INIT_ACK_WAIT;
		}

		logDebug("BST Started !");
		return true;
	}

	/**
	 * Disconnects the client.
	 * Sets the state flag which stops the threads after completion and disconnects the service.
	 */
	public void disconnect() {
		logDebug("-------------------------------------\n-------------------------------------\n-------------------------------------\n-------------------------------------\n-------------------------------------\n-------------------------------------\n");
		Logger.getInstance().logWarning(TAG, "disconnect()");
		m_currentBatch = 0; // Batch counter is reset on stop
		// Only clears m_running. ConnectionTask then ends the workers, unregisters the listeners,
		// stops the client and reports the disconnection on its own thread.
		m_running = false;
	}

	/**
	 * Sends a byte array of the specified size to the peripheral.
	 * @param buffer The buffer to send
	 * @param size The size of the info in the buffer
	 * @return True if sending started successfuly.
	 */
	public boolean sendBytes(byte[] buffer, int size) {
		if (!m_running || m_currConnState != STATE_CONN_READY) {
			return false;
		}

		synchronized (m_sndStateLock) {
			if (m_currSndState != STATE_SND_IDLE
					&& m_currSndState != STATE_UNDEF) {
				Logger.getInstance().logWarning(
						TAG,
						"Cannot Send. Already Sending. State is "
								+ m_currSndState);
				return false;
			}
		}

		// The buffer is kept by reference and read batch by batch while sending, so its contents
		// must not change until the send completes. size, not buffer.length, bounds what is sent.
		m_sndSize = size;
		m_sndBytes = buffer;
		// -1 makes the first setNextBatchToSend load batch 0.
		m_currSndBatchIdx = -1;

		setNextBatchToSend();
		// Set before the worker starts, so its first iteration acts at once.
		m_newSndState = STATE_SND_SENDING;

		m_cancelSnd = false;

		Thread sendThread = new Thread(new SendWorkerTask());
		sendThread.setName("ByteSequenceTransfert.SendWorkerTask");
		sendThread.start();

		return true;
	}

	/**
	 * Sets the flag which cancels any sending currently under way
	 */
	public void cancelSend() {
		m_cancelSnd = true;
	}

	// OnWriteListener

	@Override
	public void onWriteCompleted(BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, int status) {
		// CMD is shared by the connection and receive machines. The connection state is checked
		// first, so the init acknowledgment takes precedence.
		if (characteristic == m_cmdChar) {
			synchronized (m_rcvStateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					m_cmdRetry = 0;
					if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
						m_newConnState = STATE_CONN_BATCH_SIZE_WAIT;
					} else if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
						// Data arriving cancels this timer. If none comes within DATA_TIMEOUT, the
						// machine goes back to INIT and the batch is requested again.
						m_newRcvState = STATE_RCV_READY;
						m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
					} else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
						// If the get command was successfully written, change the state to get ready
						m_newRcvState = STATE_RCV_GET_READY;
						logDebug("onWriteCompleted() : GET Hole command sent successfully !");
						m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
					}

				} else {
					if (m_cmdRetry >= NUM_RETRIES) {
						if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
							logError("onWriteCompleted() : Abord sending, writing init Command failed (max retry reached) !");
							m_newConnState = STATE_CONN_IDLE;
						} else if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
							logError("onWriteCompleted() : Abord sending, writing next Command failed (max retry reached) !");
							m_newRcvState = STATE_RCV_INIT;
						} else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
							logError("onWriteCompleted() : Abord sending, writing next Command failed (max retry reached) !");
							m_newRcvState = STATE_RCV_INIT;
						}
					} else {
						// Re-entering the same state makes the owning task write the command
						// again. m_cmdRetry is reset only by a successful write.
						m_cmdRetry++;
						if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
							m_newConnState = m_currConnState;
						} else if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
							m_newRcvState = m_currRcvState;
						} else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
							m_newRcvState = m_currRcvState;
						}
					}
				}
			}
		} else if (characteristic == m_sndChar) {
			synchronized (m_sndStateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Each confirmed frame write lets SendWorkerTask build the next frame, which
					// paces the bursts.
					m_newSndState = STATE_SND_SENDING;
				} else {
					// Below NUM_RETRIES the frame is rebuilt from m_currSndPackets and written
					// again from this callback. m_sndRetry is reset only when the send finishes.
					if (m_sndRetry >= NUM_RETRIES) {
						if (m_currSndState == STATE_SND_SEND_CONFIRM_WAIT) {
							logError("onWriteCompleted() : Abort sending, writing ACK failed (max retry reached) !");
							m_newSndState = STATE_SND_FAIL;
						} else {
							logError("onWriteCompleted() : Reached max retry, case not handled. State => "
									+ m_currSndState);
						}
					} else {
						Logger.getInstance().logDebug(">>>> Increase sndRetry counter");
						m_sndRetry++;
						if (m_currSndState == STATE_SND_SEND_CONFIRM_WAIT) {
							Logger.getInstance().logDebug(">>>> Resend");
							m_lastSendingFrame = m_currSndPackets.toByteArray();

							m_sndChar.setValue(m_lastSendingFrame);
							m_client.saveGATTCharacteristic(m_sndChar);
						}
					}
				}
			}
		}
		logStateChange("onWriteCompleted"); 
	}

	@Override
	public void onReadCompleted(BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, int status) {
		if (characteristic == m_rspChar) {
			synchronized (m_rcvStateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					m_rspRetry = 0;
					
					if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
						byte[] packet = m_rspChar.getValue();
						// Reply to the init command: type 17, then big-endian 16-bit receive and
						// send batch sizes and a 32-bit version. Example: bytes 1 to 4 of 00 B4 00
						// C9 give 180 and 201.
						if (packet != null && packet.length >= 9 && packet[0] == BSTPacket.TYPE_RSP_PARAM) {
							m_newConnState = STATE_CONN_READY;
							m_rcvMaxBatchSize = ((packet[1] & 0xFF) << 8) + (packet[2] & 0xFF);
							m_sndMaxBatchSize = ((packet[3] & 0xFF) << 8) + (packet[4] & 0xFF);
							m_version = ((packet[5] & 0xFF) << 24) + ((packet[6] & 0xFF) << 16)
									+ ((packet[7] & 0xFF) << 8) + ((packet[8] & 0xFF) << 0);
							logDebug("onReadCompleted() : RCV Batch size = " + m_rcvMaxBatchSize + " SND Batch size = " + m_sndMaxBatchSize + " bytes, version = " + m_version);
							// Holds exactly one batch. saveDataFrame drops SNs whose 18 bytes
							// would run past it, so the highest usable SN is m_rcvMaxBatchSize /
							// 18 - 1, which is 9 for 180.
							m_rcvBytes = new byte[m_rcvMaxBatchSize];
							// Extra room for the padding of the last packet of a batch
							m_currSndBatch = new byte[m_sndMaxBatchSize + BSTPacket.SND_PAYLOAD_SIZE];
						} else {
							logError("onReadCompleted() : Read batch size failed !");
							m_rspRetry++;
							m_newConnState = m_rspRetry >= NUM_RETRIES ? STATE_CONN_IDLE : STATE_CONN_BATCH_SIZE_WAIT;
						}
					} else if (m_currRcvState == STATE_RCV_READ_MAX_SN) {
						byte[] packet = m_rspChar.getValue();
						
						// Reply to the end-SN read: type 18 followed by the last SN of the batch,
						// which fixes the expected size. End SN 9 gives 180 bytes.
						if(packet != null && packet.length >= 2 && packet[0] == BSTPacket.TYPE_RSP_INFO){
							m_currSNEnd = packet[1] & 0xFF;
							
							m_endReceived = true;
							
							logDebug("onReadCompleted() : STATE_RCV_READ_MAX_SN => m_currSNEnd = " + m_currSNEnd);

							// Now that all the sequence numbers are updated we update the m_rcvSNIntervals (m_endSN)
							// before updating the state
							m_rcvSNIntervals.setEndSN(m_currSNEnd);
							m_rcvCurrBatchSize = (m_currSNEnd + 1) * BSTPacket.RCV_PAYLOAD_SIZE;

							m_newRcvState = STATE_RCV_GET_ACK_WAIT;
						}
						else{
							logError("ByteSequenceTranfer.onReadCompleted() : packet type is not 'RSP_INFO.\n content = packet content = " + String.valueOf(packet));
							m_rspRetry++;
							m_newRcvState = m_rspRetry >= NUM_RETRIES ? STATE_RCV_DATA_FAILED : STATE_RCV_READ_MAX_SN;
						}
					}
				} else {
					if (m_rspRetry >= NUM_RETRIES) {
						if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
							logError("onReadCompleted() : Abord connection, retrieving Batch size failed (max retry reached) !");
							m_newConnState = STATE_CONN_IDLE;
						} else if (m_currRcvState == STATE_RCV_READ_MAX_SN) {
							logError("ByteSequenceTranfer.onReadCompleted() : (STATE_RCV_DATA_FAILED ) GATT read failed, max retry reached.");
							m_newRcvState = STATE_RCV_DATA_FAILED;
						} else {
							logDebug("onReadCompleted(1) : Unknown state, but response received => " + Converter.bytesToByteString(m_rspChar.getValue()));
						}
					} else {
						m_rspRetry++;
						if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
							m_newConnState = STATE_CONN_BATCH_SIZE_WAIT;
						} else if (m_currRcvState == STATE_RCV_READ_MAX_SN) {
							logError("ByteSequenceTranfer.onReadCompleted() : GATT read failed, going to retry");
							m_newRcvState = STATE_RCV_READ_MAX_SN;
						} else { 
							logDebug("onReadCompleted(2) : Unknown state, but response received => " + Converter.bytesToByteString(m_rspChar.getValue()));
						}
					}
				}

				if (m_newRcvState == STATE_UNDEF) {
					logError("Unkown state ?!!");
				} else {
					logDebug("onReadCompleted(3) : Unknown state, but response received => " + Converter.bytesToByteString(m_rspChar.getValue()));
				}
				logStateChange("onReadCompleted");
			}
		}
	}

	// OnNotificationListener

	@Override
	public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
		// Only queued here; parsing happens on ReceiveParserTask.
		if (characteristic == m_rcvChar) {
			byte[] value = characteristic.getValue();
			m_notificationsQueue.add(value);
		} else if (characteristic == m_dssChar) {
			synchronized (m_sndStateLock) {
				byte[] value = characteristic.getValue();
				// DSS layout: byte 0 is the status and byte 1 a counter. A counter equal to the
				// previous one marks a repeat and is ignored, except that status 15 then cancels
				// the send.
				if (value != null && value.length >= 2) {
				Logger.getInstance().logDebug(
						"DSS <= "
								+ Converter.bytesToByteString(value));
				
				if((value[1] & 0xFF) != m_lastDssCounter) {
					m_lastDssCounter = (value[1] & 0xFF);
					m_sendTimeoutHandler.removeCallbacks(m_sendTimeoutRunnable);

					// Signal for next Byte Sequence => next batch or STATE_SND_SUCCESS
					if (value[0] == BSTPacket.TYPE_DSS_NEXT) {
						// Status 1 means the peripheral has the whole batch. If the worker is not
						// waiting yet, the flag is stored and SendWorkerTask acts on it once it
						// reaches STATE_SND_GET_NEXT_WAIT.
						if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
							m_dssNextReceived = false;
							if (m_listener != null) {
								// Progress reports (index + 1) × m_sndMaxBatchSize, e.g. 402 after
								// the second batch with a batch size of 201.
								BSTResponse response = new BSTResponse(
										BSTResponse.BST_RESP_BYTES_SENT_PROGRESS, true, 0, m_version, null,
										(m_currSndBatchIdx + 1)
												* m_sndMaxBatchSize);
								m_listener.handleBSTResponse(response);
							}

							if (setNextBatchToSend() == true) {
								m_newSndState = STATE_SND_SENDING;
							} else {
								m_newSndState = STATE_SND_SUCCESS;
							}
						} else {
							m_dssNextReceived = true;
						}
					} else if (value[0] == BSTPacket.TYPE_DSS_GET) {
						// Status 2 lists missing packets as [start, end] SN pairs from byte 2 up
						// to byte 17, ending early at a 0xFF 0x00 pair. They are added back to
						// m_sndSNIntervals to be sent again, and the end of the last pair read
						// becomes the end SN.
						int idx = 2; // index starts after 1 byte for
										// STATUS and 1 byte for Counter field
						while (idx < 18 && idx + 1 < value.length) {
							if (value[idx] != (byte) 0xFF
									|| value[idx + 1] != (byte) 0x00) {
								m_sndSNIntervals.addSNI(value[idx],
										value[idx + 1]);
								idx += 2;
							} else {
								break;
							}
						}

						// update endSN for m_sndSNIntervals
						m_sndSNIntervals.setEndSN(value[idx - 1]);

						if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
							m_dssGetReceived = false;
							m_newSndState = STATE_SND_SENDING;
						} else {
							m_dssGetReceived = true;
						}
					}
				}
				// Cancel requested by peripheral
				else {
					if(value[0] == BSTPacket.TYPE_DSS_ERR) {
						m_cancelSnd = true;
					}
				}
			}
		}
	}
	}

	/**
	 * The MTU is stored whatever the result, and the connection goes on to the init command even
	 * if the request failed.
	 */
	public void onMTUChanged(boolean result, int MTU) {
		m_currMTU = MTU;
		if (!result || m_currMTU != MAX_MTU) {
			Logger.getInstance().logWarning(TAG,
					"onMTUChanged: failed to set MTU to 94");
		}
		
		// Move on to the next state after trying to set the mtu or not
		m_newConnState = STATE_CONN_INIT_ACK_WAIT;
	}

	// Internal Implementation

	protected boolean registerForReceiveNotification() {
		return m_client.registerNotificationListener(m_rcvChar, true, this);
	}

	protected boolean registerForDataStatusNotification() {
		return m_client.registerNotificationListener(m_dssChar, true, this);
	}

	protected void unregisterFromReceive() {
		m_client.registerNotificationListener(m_rcvChar, false, this);
	}

	protected void readResponse() {
		m_client.refreshGATTCharacteristic(m_rspChar);
	}

	protected void sendCommand(byte commandID, byte[] param) {
		m_cmdChar.setValue(BSTPacket.buildCMDPacket(commandID, param));
		m_client.saveGATTCharacteristic(m_cmdChar);
	}

	/**
	 * Loads batch m_currSndBatchIdx + 1 of m_sndBytes into m_currSndBatch and resets
	 * m_sndSNIntervals to cover all its packets. Once nothing remains it returns false and leaves
	 * the index unchanged. Each batch carries at most m_sndMaxBatchSize - 1 data bytes. Example: a
	 * batch size of 201 and 450 bytes give batches of 200, 200 and 50; the fourth call finds 450 -
	 * 600 < 0 and returns false.
	 */
	protected boolean setNextBatchToSend() {
		int maxPayload = m_sndMaxBatchSize - 1;	// packet format is: STATUS_FLAG (1 byte) + Data Payload
		int allSize = maxPayload * (m_currSndBatchIdx + 1);
		int remainingSize = Math.min(maxPayload, (m_sndSize - allSize));
		
		if(remainingSize <= 0) {
			return false;
		}

		m_currSndBatchIdx += 1;

		int size = Math.min(remainingSize, maxPayload);
		int numberOfSequences = size / BSTPacket.SND_PAYLOAD_SIZE;

		// The range 0..numberOfSequences is inclusive, so it holds one packet more than the full
		// ones; that last packet carries the remainder and the padding.
		m_sndSNIntervals = new SNIntervals(0, numberOfSequences);
		m_sndSNIntervals.addSNI(0, numberOfSequences);
		int src = m_currSndBatchIdx * maxPayload;
		System.arraycopy(m_sndBytes, src, m_currSndBatch, 0, size);

		logDebug("current send batch id: " + m_currSndBatchIdx);
		logDebug("******************************************");
		logDebug("sndMaxBatchSize: " + m_sndMaxBatchSize);
		logDebug("m_sndBytes : ===>" + Converter.bytesToByteString(m_currSndBatch));
		logDebug("source index : " + m_currSndBatchIdx * maxPayload);
		
		// Pad the packet
		int paddingByte = (BSTPacket.SND_PAYLOAD_SIZE - (size % BSTPacket.SND_PAYLOAD_SIZE)) & 0xFF;
		int paddingIndex = 0;
		m_paddingSN = -1;
		if (paddingByte > 0) {
			m_paddingSN = numberOfSequences;
		}
		while (paddingIndex < paddingByte) {
			logDebug("Padding added with size " + paddingByte); 
			m_currSndBatch[size + paddingIndex++] = (byte) paddingByte;
		}

		return true;
	}

	// Removes the padding from the received batch
	private byte[] removePadding(byte[] batch, int size) {
		if (size <= 0 || size > batch.length) {
			Logger.getInstance().logWarning("Received data size incorrect!");
			return batch;
		}

		int padding = batch[size - 1] & 0xFF;

		if (padding < 0 || padding > BSTPacket.RCV_PAYLOAD_SIZE || padding > size) {
			Logger.getInstance().logWarning("Received data padding incorrect!");
			return batch;
		}

		return Arrays.copyOf(batch, size - padding);
	}

	private int m_paddingSN; // The sequence number corresponding to the padding packet (if exists)

	// Saves the received data packet
	private void saveDataFrame(byte[] packet) {
		// A data packet is 1 SN byte, 1 flag byte and 18 payload bytes, and SN n lands at offset n
		// × 18. Short packets, SNs past the buffer and SNs already received leave m_rcvBytes
		// untouched.
		if (packet == null || packet.length < BSTPacket.PACKET_SIZE || m_rcvBytes == null) {
			logError("saveDataFrame() : packet too short, ignored");
			return;
		}
		int sn = packet[0] & 0xFF;
		if (sn * BSTPacket.RCV_PAYLOAD_SIZE + BSTPacket.RCV_PAYLOAD_SIZE > m_rcvBytes.length) {
			logError("saveDataFrame() : SN(" + sn + ") exceeds the batch size, ignored");
			return;
		}
		if (m_rcvSNIntervals.addSN(sn) == SNIntervals.SUCCESS) {
			for (int idx = 0; idx < BSTPacket.RCV_PAYLOAD_SIZE; idx++) {
				m_rcvBytes[sn * BSTPacket.RCV_PAYLOAD_SIZE + idx] = packet[idx + 2];
			}
		}
	}

	// Inner Classes

	private class ReceiveWorkerTask implements Runnable {
		@Override
		public void run() {
			m_receiveWorkerRunning = true;

			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (m_currConnState == STATE_CONN_READY) {
				synchronized (m_rcvStateLock) {
					if (m_newRcvState != STATE_UNDEF) {
						m_currRcvState = m_newRcvState;
						m_newRcvState = STATE_UNDEF;

						switch (m_currRcvState) {
						case STATE_RCV_INIT:
							m_newRcvState = STATE_RCV_NEXT_ACK_WAIT;
							break;
						case STATE_RCV_NEXT_ACK_WAIT:
							// Set the max end SN based on the maximum packet size of the firmware
							// We will update this during the sending as soon as we receive a packet with the 
							// sequence end flag
							m_rcvCurrBatchSize = m_rcvMaxBatchSize;
							// Until the last packet or the end-SN reply says otherwise, the batch
							// is taken as full: 180 bytes gives end SN 9.
							m_currSNEnd = (m_rcvMaxBatchSize / BSTPacket.RCV_PAYLOAD_SIZE) - 1;

							logDebug("ReceiveWorkerTask(STATE_RCV_NEXT_ACK_WAIT) : m_resultSize = " + m_rcvCurrBatchSize
									+ ", m_finalSequenceNo = " + m_currSNEnd);
							// Create a SNIntervals object for receiving the data
							m_rcvSNIntervals = new SNIntervals(0, m_currSNEnd);

							m_numSNRequested = 0;
							m_numSNRetrieved = 0;
							m_endReceived = false;
							m_currentBatch++; 				// Increment to current batch
							logDebug("ReceiveWorkerTask(STATE_RCV_NEXT_ACK_WAIT) : Send Next CMD, current batch = " + m_currentBatch);
							
							// Send the command to receive the next batch of data
							sendCommand(BSTPacket.TYPE_CMD_NEXT, null); 	
							break;
						case STATE_RCV_READY:
							break;
						case STATE_RCV_TRANSFER:
							break;
						case STATE_RCV_GET_ACK_WAIT:
							// If there are no missing holes, set to STATE_RCV_DATA_OK
							List<int[]> holes = m_rcvSNIntervals.getNextMissingSNIs();
							if (holes == null || holes.size() == 0) {
								m_newRcvState = STATE_RCV_DATA_OK;
								logDebug("ReceiveWorkerTask() : Should not happen => STATE_RCV_DATA_OK" );
							} else { // There are missing holes, so send the hole commands accordingly
								logDebug("ReceiveWorkerTask(STATE_RCV_GET_ACK_WAIT) : Repetition is going to take place. number of holes = " + holes.size());
								
								// 18 bytes hold up to 9 [start, end] pairs, matching the limit of
								// getNextMissingSNIs; a 0xFF 0x00 pair ends a shorter list.
								byte[] param = new byte[18];

								m_numSNRequested = 0;
								m_numSNRetrieved = 0;

								// Send up to the maximum holes
								int holeId;
								for (holeId = 0; holeId < holes.size()
										&& (holes.get(holeId)[0] != 0xFF
										|| holes.get(holeId)[1] != 0x00); holeId++) {
									param[holeId * 2] = (byte) (holes.get(holeId)[0] & 0xFF);
									param[holeId * 2 + 1] = (byte) (holes.get(holeId)[1] & 0xFF);

									logDebug("ReceiveWorkerTask(STATE_RCV_GET_ACK_WAIT) : Hole #"
											+ holeId
											+ " => ["
											+ param[holeId * 2]
											+ ", "
											+ param[holeId * 2 + 1] + "]");

									// Each hole [a, b] adds b - a + 1 packets, and the round is
									// complete once that many have been retrieved. Holes [3,4] and
									// [7,9] request 5.
									m_numSNRequested = m_numSNRequested
											+ holes.get(holeId)[1]
											- holes.get(holeId)[0] + 1;
								}

								if (holeId < BSTPacket.MAX_GET_SNIS) {
									param[holeId * 2] = (byte) 0xFF;
									param[holeId * 2 + 1] = (byte) 0x00;
								}

								sendCommand(BSTPacket.TYPE_CMD_GET, param);
							}
							break;
						case STATE_RCV_GET_READY:
							break;
						case STATE_RCV_DATA_OK:
							// Remove padding and give data to listener if available
							byte[] curData = removePadding(m_rcvBytes, m_rcvCurrBatchSize);				
							if (m_listener != null) {
								BSTResponse response = new BSTResponse(
										BSTResponse.BST_RESP_BYTES_RECEIVED, true, 0, m_version,
										curData, curData.length);
								m_listener.handleBSTResponse(response);
							}
							// Both outcomes go back to INIT, which requests the next batch.
							m_newRcvState = STATE_RCV_INIT;
							break;
						case STATE_RCV_DATA_FAILED:
							if (m_listener != null) {
								BSTResponse response = new BSTResponse(
										BSTResponse.BST_RESP_BYTES_RECEIVED, false, 0, m_version,
										null, 0);
								m_listener.handleBSTResponse(response);
							}
							m_newRcvState = STATE_RCV_INIT;
							break;
						case STATE_RCV_READ_MAX_SN:
							logDebug("ReceiveWorkerTask(STATE_RCV_READ_MAX_SN) : Read Response");
							// The reply is handled in onReadCompleted under STATE_RCV_READ_MAX_SN.
							m_client.refreshGATTCharacteristic(m_rspChar);
							break;
						default:
							break;
						}
					}
				}

				logStateChange("ReceiveWorkerTask()");
			}

			m_currRcvState = STATE_UNDEF;
			m_newRcvState = STATE_UNDEF;

			m_receiveWorkerRunning = false;
		}
	}

	private class ReceiveParserTask implements Runnable {
		/**
		 * Drains m_notificationsQueue. In the first pass m_numSNRequested becomes the latest SN +
		 * 1 and m_numSNRetrieved counts packets, so their difference is the missing count when the
		 * last packet arrives. Example: SNs 0, 1 and 3, with 3 flagged last, give 4 requested and
		 * 3 retrieved, so a GET round starts.
		 */
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (m_currConnState == STATE_CONN_READY) {
				byte[] value = m_notificationsQueue.poll();
				if (value != null && value.length >= 2) {
					// Cancel a data timeout
					m_dataTimeoutHandler
							.removeCallbacks(m_dataTimeoutRunnable);

					synchronized (m_rcvStateLock) {
						int sn = value[0];

						Logger.getInstance().logDebug(
								"RCV <= "
										+ Converter.bytesToByteString(value));

						if (m_currRcvState == STATE_RCV_READY
								|| m_currRcvState == STATE_RCV_TRANSFER
								|| m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
							// The first packet can arrive before the next-command write is
							// confirmed; the machine then skips READY and starts the timer itself.
							if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
								m_newRcvState = STATE_RCV_TRANSFER;
								// Set a datatimeout to ask for missing data
								m_dataTimeoutHandler.postDelayed(
										m_dataTimeoutRunnable, DATA_TIMEOUT);
							} else if (m_currRcvState == STATE_RCV_READY) {
								m_newRcvState = STATE_RCV_TRANSFER;
							}

							saveDataFrame(value);

							int intSN = sn & 0xFF;
							m_numSNRequested = intSN + 1;
							m_numSNRetrieved++;
							
							// Flag bit 0 marks the last packet of the batch.
							boolean isLastPacket = (value[1] & BSTPacket.END_SN) != 0x00;
							// Check if time out should be scheduled
							if (!isLastPacket && intSN != m_currSNEnd) {
								m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT); // Set a datatimeout to ask for missing data
							} else {
								if (isLastPacket) {
									m_currSNEnd = intSN;
									m_rcvSNIntervals.setEndSN(m_currSNEnd);  // keeps track of which packets you have. 
									m_rcvCurrBatchSize = (m_currSNEnd + 1) * BSTPacket.RCV_PAYLOAD_SIZE;
								}
							
								m_endReceived = true;
								
								if(m_numSNRequested - m_numSNRetrieved > 0) {
									// Each batch's first GET round starts its retry count from
									// zero.
									m_getRetry = 0;
									logDebug("ReceiveParserTask(STATE_RCV_GET_ACK_WAIT) : Starting Repeats => numSNRequested = "
											+ m_numSNRequested + ", numSNRetrieved = " + m_numSNRetrieved);
									m_newRcvState = STATE_RCV_GET_ACK_WAIT;
								} else { // All packets received
									// Signal for completion of receiving all SNIntervals => STATE_RCV_DATA_OK
									m_newRcvState = STATE_RCV_DATA_OK;
									logDebug("ReceiveParserTask(1) : No missing packets detected => STATE_RCV_DATA_OK");
								}
							}
						} else if (m_currRcvState == STATE_RCV_GET_READY
								|| m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
							if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
								logDebug("ReceiveParserTask() : received data before receiving write hole command ACK, skip state !");
								m_newRcvState = STATE_RCV_GET_READY;

							}

							saveDataFrame(value);
							m_numSNRetrieved++;

							logDebug("ReceiveParserTask() : GET_(READY or ACK_WAIT), numSNRequested = " + m_numSNRequested + ", numSNRetrieved = " + m_numSNRetrieved);
							m_getRetry = 0;

							int intSN = sn & 0xFF;
							// In the GET phase, a final flag before the expected end SN shrinks
							// both the batch and the request count by the gap. Example: end SN 10
							// expected but SN 7 flagged final means 3 fewer requested and a
							// 144-byte batch.
							boolean isFinalSequence = (value[1] & BSTPacket.END_SN) != 0x00;

							// Check if DataTimeout should be scheduled
							if (!isFinalSequence && intSN != m_currSNEnd && (m_numSNRequested != m_numSNRetrieved)) {
								// Postpone the receive data timeout of 200 ms  
								m_dataTimeoutHandler.postDelayed(
										m_dataTimeoutRunnable, DATA_TIMEOUT);
							} else {
								// Final sequence flagged before the expected end SN
								if (isFinalSequence && intSN != m_currSNEnd) {
									// Decrease the missing packet counter with the extra ones pushed by
									// the peripheral
									m_numSNRequested -= (m_currSNEnd - intSN);
									m_currSNEnd = intSN;
									m_rcvSNIntervals.setEndSN(m_currSNEnd);
									m_rcvCurrBatchSize = (m_currSNEnd + 1)
											* BSTPacket.RCV_PAYLOAD_SIZE;
								}
								if(m_numSNRequested - m_numSNRetrieved > 0) {
									logDebug("ReceiveParserTask() : Going to do the retry loop #" + m_getRetry);
									m_newRcvState = STATE_RCV_GET_ACK_WAIT;
								} else { // All packets received
									// Signal for completion of receiving all SNIntervals => STATE_RCV_DATA_OK
									m_newRcvState = STATE_RCV_DATA_OK;
									logDebug("ReceiveParserTask() : No missing packets detected => STATE_RCV_DATA_OK");
								}
							}
						} else {
							logDebug("Unexpected notification");
						}
					}
				}

				logStateChange("onReadCompleted()");
			}
		}
	}

	private class ConnectionTask implements Runnable {
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (m_running) {

				if (m_newConnState != STATE_UNDEF) {
					m_currConnState = m_newConnState;
					m_newConnState = STATE_UNDEF;
					if (m_currConnState == STATE_CONN_MTU_CHANGE_WAIT) {
						// On success the state stays until onMTUChanged moves it on.
						if (!m_client.requestMTU(MAX_MTU)) {
							Logger.getInstance()
									.logWarning(
											TAG,
											"ConnectionTask: could not request MTU change");					
							m_newConnState = STATE_CONN_INIT_ACK_WAIT; // move on to next state
						}
					} else if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
						sendCommand(BSTPacket.TYPE_CMD_INIT, null);
					} else if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
						readResponse();
					} else if (m_currConnState == STATE_CONN_READY) {
						// Both machines get their start states before their threads exist.
						m_newRcvState = STATE_RCV_INIT;
						m_newSndState = STATE_SND_IDLE;

						// Start the worker threads once the connection is
						// established
						Thread rcvThread = new Thread(new ReceiveWorkerTask());
						rcvThread
								.setName("ByteSequenceTransfert.ReceiveWorkerTask");
						rcvThread.start();

						Thread psrThread = new Thread(new ReceiveParserTask());
						psrThread
								.setName("ByteSequenceTransfert.ReceiveParserTask");
						psrThread.start();

						if (m_listener != null) {
							// callback with "connected"
							BSTResponse response = new BSTResponse(
									BSTResponse.BST_RESP_CONN_STATE, true, STATE_CONNECTED, m_version, null, 0);
							m_listener.handleBSTResponse(response);
						}
					}
				}
			}

			// Leaving STATE_CONN_READY ends the worker and parser loops. The listeners are cleared
			// and the client stopped only after both running flags are clear.
			m_currConnState = STATE_CONN_IDLE;

			// Wait for worker threads to stop
			while (m_receiveWorkerRunning || m_sendWorkerRunning) {				
				SystemClock.sleep(1);
			}

			unregisterFromReceive();
			m_client.registerReadListener(m_rspChar, null, null);
			m_client.registerWriteListener(m_cmdChar, null, null);
			m_client.registerWriteListener(m_sndChar, null, null);
			m_client.stop();

			if (m_listener != null) {
				// callback with "disconnected"
				BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_CONN_STATE,
						true, STATE_DISCONNECTED, m_version, null, 0);
				m_listener.handleBSTResponse(response);
			}
		}
	}

	private class SendWorkerTask implements Runnable {
		/**
		 * SENDING writes one frame of up to maxPacketsPerCycle packets, then waits in CONFIRM_WAIT
		 * until onWriteCompleted returns it to SENDING. With no SNs left it waits in GET_NEXT_WAIT
		 * for DSS status 1 (next batch or success) or 2 (resend gaps), under a 100 ms timer that
		 * resends the last frame. It ends on success, failure, cancel or when the connection
		 * leaves STATE_CONN_READY.
		 */
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			m_sendWorkerRunning = true;

			int maxPacketsPerCycle = 0;

			while (m_currConnState == STATE_CONN_READY && m_cancelSnd == false) {
				synchronized (m_sndStateLock) {

					if (m_newSndState != STATE_UNDEF) {
						m_currSndState = m_newSndState;
						m_newSndState = STATE_UNDEF;

						logDebug("State changed. New state is  =" + m_currSndState);
					}

					// Each write carries as many 20-byte packets as the MTU in use leaves room for
					// after the 3-byte ATT header, at least one and at most three (60 bytes).
					if (m_currSndState == STATE_SND_SENDING) {

						// Enable burst-sending when the MTU allows it
						maxPacketsPerCycle = Math.max(1, Math.min(MAX_SND_PKTS_PER_CYCLE, (m_currMTU - 3) / BSTPacket.PACKET_SIZE));

						m_currSndPackets.reset();
						int packetIdx;
						int writtenCount = 0;
						for (packetIdx = 0; packetIdx < maxPacketsPerCycle; packetIdx++) {
							// Get the next sequenceNo
							int sn = m_sndSNIntervals.getAndRemoveNextSN(); 
							if (sn < 0) { // All data has been sent
								break;
							}
										
							// Each packet is an SN byte, a flag byte, then 18 bytes from offset SN
							// × 18 of m_currSndBatch. Flag bit 0 marks the end SN, bit 1
							// alternates on every packet of the whole send, and bit 2 marks the
							// padding packet.
							m_currSndPackets.write((byte) (sn & 0xFF));

							// Determine if this is the last Sequence in the package
							int endSeqFlag = sn == m_sndSNIntervals
									.getEndSN() ? BSTPacket.END_SN : 0;
											
							// Add the Packet parity flag
							m_currSndAlternateFlag = (byte) (m_currSndAlternateFlag ^ BSTPacket.ALT_FLAG);
							endSeqFlag |= m_currSndAlternateFlag;

							
							// Check if this is the padding packet sequence
							if (sn == m_paddingSN) {
								endSeqFlag |= BSTPacket.PAD_FLAG;
							}
							m_currSndPackets.write((byte) endSeqFlag);

							try {
								m_currSndPackets.write(m_currSndBatch,
										sn * BSTPacket.SND_PAYLOAD_SIZE, BSTPacket.SND_PAYLOAD_SIZE);
							} catch (Exception e) {
							}

							// If this is the last packet -> store it
							// This is to be used for the resent
							if ((endSeqFlag & BSTPacket.END_SN) > 0
									&& sn * BSTPacket.SND_PAYLOAD_SIZE + BSTPacket.SND_PAYLOAD_SIZE <= m_currSndBatch.length) {
								m_currEndSndPacket[0] = (byte) (sn & 0xFF);
								m_currEndSndPacket[1] = (byte) endSeqFlag;

								System.arraycopy(m_currSndBatch, sn * BSTPacket.SND_PAYLOAD_SIZE,
										m_currEndSndPacket, 2, BSTPacket.SND_PAYLOAD_SIZE);
							}
							writtenCount++;
						}

						// Data to be sent
						if (writtenCount > 0) {
							// The frame is kept in m_lastSendingFrame for STATE_SND_RETRY.
							m_newSndState = STATE_SND_SEND_CONFIRM_WAIT;
							m_lastSendingFrame = m_currSndPackets.toByteArray();
							m_sndChar.setValue(m_lastSendingFrame);
							m_client.saveGATTCharacteristic(m_sndChar);
						}
						// No Data to be sent while not finished
						else {
							// Set the new state to Get_next_Wait again, now with timeout runnable
							m_sendTimeoutHandler
									.postDelayed(m_sendTimeoutRunnable,
											100);
							// Nothing left to send. If no DSS notification arrives within 100 ms,
							// m_sendTimeoutRunnable resends the last frame.
							m_newSndState = STATE_SND_GET_NEXT_WAIT;
							}
					} else if (m_currSndState == STATE_SND_RETRY) {
						Logger.getInstance().logDebug(">>>> Snd Retry");
						// Resend the last frame
						m_sndChar.setValue(m_lastSendingFrame);
						m_client.saveGATTCharacteristic(m_sndChar);
						m_newSndState = STATE_SND_SEND_CONFIRM_WAIT; 
						
						
						
					} else if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
							// The DSS flags carry notifications that arrived before the worker
							// reached this state.
							if (m_dssNextReceived) {
							m_dssNextReceived = false;
							if (m_listener != null) {
								BSTResponse response = new BSTResponse(
										BSTResponse.BST_RESP_BYTES_SENT_PROGRESS, true, 0,
										m_version, null, 
										(m_currSndBatchIdx + 1) * m_sndMaxBatchSize);
								m_listener.handleBSTResponse(response);
							}

							if (setNextBatchToSend() == true) {
								m_newSndState = STATE_SND_SENDING;
							} else {
								m_newSndState = STATE_SND_SUCCESS;
							}
						}

						if (m_dssGetReceived) {
							m_dssGetReceived = false;
							m_newSndState = STATE_SND_SENDING;
						}
					} else if (m_currSndState == STATE_SND_SUCCESS) {
							// Back to IDLE so sendBytes accepts the next send.
							m_currSndState = STATE_SND_IDLE;
							m_sndRetry = 0;
							
								if (m_listener != null) {
								BSTResponse response = new BSTResponse(
										BSTResponse.BST_RESP_BYTES_SENT, true, 0,
										m_version, null, 0);
								m_listener.handleBSTResponse(response);
							}

							break; // Leave the worker on success
						
					}
					else if (m_currSndState == STATE_SND_FAIL) {
						m_currSndState = STATE_SND_IDLE;
						m_sndRetry =0;
						if (m_listener != null) {
							BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT,
									false, 0, m_version, null, 0);
							m_listener.handleBSTResponse(response);
						}

						break; // Leave the worker on failure
					}
				}
			}

			m_sendWorkerRunning = false;

			// A send cut off by the link or a cancel ends as a failed send.
			if (m_currConnState != STATE_CONN_READY || m_cancelSnd) {
				m_currSndState = STATE_UNDEF;

				if (m_listener != null) {
					BSTResponse response = new BSTResponse(
							BSTResponse.BST_RESP_BYTES_SENT, false, 0, m_version, null, 0);
					m_listener.handleBSTResponse(response);
				}
			}
		}
	}

	// Inner Classes

	private class SNIntervals {
		/**
		 * Sorted, non-overlapping [start, end] SN intervals within m_startSN..m_endSN, both ends
		 * inclusive. On the receive side it records which packets arrived; on the send side it
		 * holds the packets still to be sent.
		 */
		public static final int SUCCESS = 1;
		public static final int FAILURE = 0;
		public static final int ENTRY_EXISTS = 2;

		private int m_startSN;
		private int m_endSN;
		private List<int[]> m_intervals;

		// Construct the Sequence class with the sequence number interval
		// specified by start and end
		public SNIntervals(int start, int end) {
			m_startSN = start;
			m_endSN = end;
			m_intervals = new ArrayList<int[]>();
		}

		public int getEndSN() {
			return m_endSN;
		}

		// Sets the end sequence number
		public boolean setEndSN(int endSN) {
			// The upper bound comes from m_rcvMaxBatchSize for every instance, the send-side one
			// included. A rejected value leaves m_endSN unchanged.
			if (endSN < 0 || endSN > (m_rcvMaxBatchSize / BSTPacket.RCV_PAYLOAD_SIZE)) {
				return false;
			}

			m_endSN = endSN;
			return true;
		}

		// Adds the sequence number to the list specified by start and end of
		// current
		public int addSN(int current) {
			// Returns FAILURE outside the range, ENTRY_EXISTS for a repeat and SUCCESS otherwise.
			// The scan starts at the last interval, so in-order arrival extends it on the first
			// iteration. A number that fills a one-wide gap merges the two neighbours: [0,2],[4,6]
			// plus 3 gives [0,6].
			boolean added = false;
			boolean exists = false;

			// Check if the input argument is out of range or not
			if ((current < m_startSN) || (current > m_endSN)) {
				logError("SNInterval.addSN() : current SN(" + current
						+ ") is out of range [min=" + m_startSN + ", max="
						+ m_endSN + "]");
				return FAILURE;
			}

			// Start by iterating through the intervals from the last interval
			// to the first one
			// If we encounter a match, we just return out of the function
			// We find the interval whereby the current sequence falls between
			int[] previousInterval = null;

			for (int i = m_intervals.size() - 1; i >= 0; i--) {
				int[] interval = m_intervals.get(i);
				int startSN = interval[0];
				int endSN = interval[1];

				if (current > endSN) {
					// Update the last interval to fully encompass the sequence

					if (current == (endSN + 1)) {
						// Check if merging is necessary with the previous
						// interval
						if (previousInterval != null
								&& (current + 1) == previousInterval[0]) {
							logDebug("SNInterval.addSN() : Merge intervals !");

							interval[1] = previousInterval[1];
							m_intervals.remove(i + 1);
						}
						// No need for merging, just update the previous
						// interval
						else {
							interval[1] = current;
						}
					} else {

						// The current sequence number needs to be inserted
						// between previous interval start
						// and current interval end positions
						if (previousInterval != null
								&& (current + 1) == previousInterval[0]) {
							logDebug("SNInterval.addSN() : Update previous interval");

							previousInterval[0] = current;
						} else { // Create a new set of packets
							logDebug("SNInterval.addSN() : Create new interval");

							m_intervals.add(i + 1, new int[] { current,
									current });
						}
					}
					added = true;
					break;
				} else if (current >= startSN) {
					logError("SNInterval.addSN() : Existing Sequence found, ignoring ADD !");

					exists = true;
					break;
				}

				previousInterval = m_intervals.get(i);
			}

			if (exists == true) {
				return ENTRY_EXISTS;
			}

			if (added == true) {
				return SUCCESS;
			}

			// No sequence added, we just need to update the first one or create
			// one
			logDebug("SNInterval.addSN() : No Sequence added, going to create one");
			if (m_intervals.size() > 0
					&& (current + 1) == m_intervals.get(0)[0]) {
				logDebug("SNInterval.addSN() : Update first sequence");

				m_intervals.get(0)[0] = current;
			} else {
				logDebug("SNInterval.addSN() : Create first sequence");
				m_intervals.add(0, new int[] { current, current });
			}

			return SUCCESS;
		}
		
		

		/**
		 * Inserts [startSN, endSN] in order. A range reaching into the first interval at or after
		 * it widens only that interval; later intervals it overlaps are left as they are. Bounds
		 * outside m_startSN..m_endSN return false.
		 */
		public boolean addSNI(int startSN, int endSN) {
			
			logDebug("addSNI with start =" + startSN + "and end" + endSN);

			if (startSN < m_startSN || endSN > m_endSN) {
				logError("out of bounds in addSNI with start =" + startSN + "and end" + endSN);
				return false;
			}

			for (int i = 0; i < m_intervals.size(); i++) {
				logDebug("m_intervals.size() non zero");

				if (startSN < m_intervals.get(i)[0]) {					
					if (endSN < m_intervals.get(i)[0])
					{
						m_intervals.add(i, new int[] {startSN, endSN});
					}
					else
					{
						m_intervals.get(i)[0] = startSN;
						if (m_intervals.get(i)[1] < endSN)
						{
							m_intervals.get(i)[1] = endSN;
						}
					}
					return true;
				}
				if (startSN <= m_intervals.get(i)[1]) {
					if (m_intervals.get(i)[1] < endSN) {
						m_intervals.get(i)[1] = endSN;
					}
					return true;
				}
				
			}
			
			logDebug("addSNI at end with start =" + startSN
					+ "and end" + endSN);
			m_intervals.add(new int[] { startSN, endSN });

			return true;
		}
			

		// Removes the next sequence number from the list
		public int getAndRemoveNextSN() {
			// SNs come out in ascending order. -1 once empty tells SendWorkerTask that nothing is
			// left to send.
			if (m_intervals.size() <= 0) { // no sequences left => End of the
											// scheduled data to be sent
				return -1;
			}

			int sn = m_intervals.get(0)[0];

			if (sn == m_intervals.get(0)[1]) {
				m_intervals.remove(0);
			} else { // Update the next sequence to start with the next
						// sequence number
				m_intervals.get(0)[0] = sn + 1;
			}

			return sn;
		}

		// Removes the next missingInterval
		public int[] getAndRemoveNextSNI() {
			int[] sni = new int[2];

			if (m_intervals.size() <= 0) { // no data left => End of the
											// scheduled data to be sent
				return null;
			}

			sni[0] = m_intervals.get(0)[0];
			sni[1] = m_intervals.get(0)[1];
			m_intervals.remove(0);

			return sni;
		}

		// Find the next 9 missing intervals (holes)
		public List<int[]> getNextMissingSNIs() {
			// Returns the gaps between recorded intervals within m_startSN..m_endSN, at most 9,
			// because the GET command carries 9 pairs. With nothing recorded, the whole range is
			// one hole. With no gap the result is null. Example: range 0..9 holding [0,2],[5,6]
			// gives [3,4],[7,9].
			List<int[]> missing = new ArrayList<int[]>();
			int holeIdx = 0;
			if (m_intervals.isEmpty()) {
				missing.add(new int[] {m_startSN, m_endSN});
				return missing;
			}
			if(m_intervals.get(0)[0] > m_startSN) {
				missing.add(new int[] {m_startSN, m_intervals.get(0)[0] - 1});
				holeIdx++;
			}
			for (int i = 0; holeIdx < BSTPacket.MAX_GET_SNIS && i < m_intervals.size(); i++) {
				if (i < m_intervals.size() - 1) {
					missing.add(new int[] { m_intervals.get(i)[1] + 1,
							m_intervals.get(i + 1)[0] - 1 });
					holeIdx++;
				} else {
					if (m_intervals.get(i)[1] < m_endSN) {
						missing.add(new int[] { m_intervals.get(i)[1] + 1,
								m_endSN });
						holeIdx++;
					}
				}
			}

			return holeIdx == 0 ? null : missing;
		}
	}

	// BST Logging Functions

	private void logDebug(String msg) {
		if (m_logEnabled) {
			Logger.getInstance().logDebug(TAG, msg);
		}
	}

	private void logError(String msg) {
		if (m_logEnabled) {
			Logger.getInstance().logError(TAG, msg);
		}
	}

	private void logStateChange(String callerName) {
	}

	/**
	 * Appends the first length bytes as space-separated hex pairs, then a newline and carriage
	 * return, to a file in the external storage root, creating it if absent. I/O errors are only
	 * logged.
	 */
	private void appendByteArrayToHexFile(String fname, byte[] data, int length) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/";

		File conf = new File(root, fname);
		File file;// 출력 파일의 경로와 이름을 매개변수로 갖고 있음
		
		OutputStreamWriter outWriter;
		FileOutputStream fos; // 파일 출력을 위한 바이트 스트림  
		

		try {
			if (!conf.exists()) {
				conf.createNewFile();
			}

			file = conf;
			fos = new FileOutputStream(file, true);
			outWriter = new OutputStreamWriter(fos);
			
			for (int i=0; i<length; i++) {
				
				outWriter.append(String.format("%02X ", data[i]));
			}
			outWriter.append("\n\r");
			outWriter.flush();
			outWriter.close();
		} catch (FileNotFoundException e) {
			logError("appendByteArrayToHexFile : Could not write to output file: FileNotFoundException");
			
		} catch (IOException e) {
			logError("appendByteArrayToHexFile : Could not write to output file: IOException");
		}
	}
	
	private void eraseFile(String fname) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/";

		File conf = new File(root, fname);
		
		if (conf.exists()) {
			conf.delete();
		}
	}

	private String getConnectedStateString(int state) {
		if (state < STATE_CONN_IDLE && state > STATE_CONN_READY) {
			return "ErrorConnectedState";
		}

		String result = "";
		switch (state) {
		case STATE_CONN_IDLE:
			result = "STATE_CONN_IDLE";
			break;
		case STATE_CONN_INIT_ACK_WAIT:
			result = "STATE_CONN_INIT_ACK_WAIT";
			break;
		case STATE_CONN_BATCH_SIZE_WAIT:
			result = "STATE_CONN_BATCH_SIZE_WAIT";
			break;
		case STATE_CONN_READY:
			result = "STATE_CONN_READY";
			break;
		default:
			result = "STATE_UNDEF";
			break;
		}

		return result;
	}

	private String getReceiveStateString(int state) {
		if (state < STATE_RCV_INIT && state > STATE_RCV_DATA_FAILED) {
			return "ErrorReceiveState";
		}

		String result = "";
		switch (state) {
		case STATE_RCV_IDLE:
			result = "STATE_RCV_IDLE";
			break;
		case STATE_RCV_INIT:
			result = "STATE_RCV_INIT";
			break;
		case STATE_RCV_NEXT_ACK_WAIT:
			result = "STATE_RCV_NEXT_ACK_WAIT";
			break;
		case STATE_RCV_READY:
			result = "STATE_RCV_READY";
			break;
		case STATE_RCV_TRANSFER:
			result = "STATE_RCV_TRANSFER";
			break;
		case STATE_RCV_GET_ACK_WAIT:
			result = "STATE_RCV_GET_ACK_WAIT";
			break;
		case STATE_RCV_GET_READY:
			result = "STATE_RCV_GET_READY";
			break;
		case STATE_RCV_DATA_OK:
			result = "STATE_RCV_DATA_OK";
			break;
		case STATE_RCV_READ_MAX_SN:
			result = "STATE_RCV_READ_MAX_SN";
			break;
		case STATE_RCV_DATA_FAILED:
			result = "STATE_RCV_DATA_FAILED";
			break;
		default:
			result = "STATE_UNDEF";
			break;
		}

		return result;
	}

	private String getSendStateString(int state) {
		if (state < STATE_SND_IDLE && state > STATE_SND_SUCCESS) {
			return "ErrorSendState";
		}

		String result = "";
		switch (state) {
		case STATE_SND_IDLE:
			result = "STATE_SND_IDLE";
			break;
		case STATE_SND_SENDING:
			result = "STATE_SND_SENDING";
			break;
		case STATE_SND_GET_NEXT_WAIT:
			result = "STATE_SND_GET_NEXT_WAIT";
			break;
		case STATE_SND_FAIL:
			result = "STATE_SND_FAIL";
			break;
		case STATE_SND_SUCCESS:
			result = "STATE_SND_SUCCESS";
			break;
		default:
			result = "STATE_UNDEF";
		}

		return result;
	}
	
}
