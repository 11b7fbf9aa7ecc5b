/*
 * Sends byte arrays to a BLE device as sequence-numbered packets and reassembles packets coming
 * back. Each packet is written as a 5-byte START status record, then body chunks of up to 20
 * bytes, then a COMPLETE status record, one bus operation at a time. Incoming status records
 * arrive on the indicate subscription and body chunks on the notify subscription; they are
 * checked, answered with ACK or NAK, and passed to the caller. The link becomes ready only after
 * both subscriptions succeed, and writes wait until then. Each outgoing packet is settled by a
 * peer ACK, a NAK or a 10-second timeout, and caller callbacks are posted to the Handler made in
 * the constructor.
 */
package com.zenvovia.ble;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import li.xiangyang.android.blebus.BleBus;
import li.xiangyang.android.blebus.BleService;
import li.xiangyang.android.blebus.IBusListener;
import li.xiangyang.android.blebus.ILogger;

import org.apache.log4j.Logger;

public class BleLink {
	/**
	 * Largest body chunk per bus write; a 45-byte block goes out as chunks of 20, 20 and 5.
	 */
	private final int MAX_BLE_UART_PACKET_SIZE = 20;
	/**
	 * Largest block per sequence number; a 4500-byte write becomes blocks of 2000, 2000 and 500
	 * under three consecutive sequence numbers.
	 */
	private final int MAX_BLE_LINK_PACKET_SIZE = 2000;
	private Logger log = Logger.getLogger(BleLink.class);

	private static final String STR_GOOWI_BLELINK_SERVICE = "A08F7710-C37C-11E3-99CC-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_NOTIFY = "B34AE89E-C37C-11E3-940E-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_COMMAND = "BB8A27E0-C37C-11E3-B953-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_INDICATE = "BB8A27E2-C37C-11E3-B954-0228AC012A70";
	private static final String STR_GOOWI_BLELINK_WRITE = "BB8A27E3-C37C-11E3-B954-0228AC012A70";

	/**
	 * Status byte at offset 2 of a status record: START and COMPLETE frame a sent body, NAK and
	 * ACK are the receiver's replies.
	 */
	protected static final byte PACKET_STATUS_START = 0x22;
	protected static final byte PACKET_STATUS_COMPLETE = 0x33;
	protected static final byte PACKET_STATUS_NAK = 0x44;
	protected static final byte PACKET_STATUS_ACK = 0x55;

	public static final UUID UUID_GOOWI_BLELINK_SERVICE = UUID.fromString(STR_GOOWI_BLELINK_SERVICE);
	private static final UUID UUID_GOOWI_BLELINK_NOTIFY = UUID.fromString(STR_GOOWI_BLELINK_NOTIFY);
	private static final UUID UUID_GOOWI_BLELINK_COMMAND = UUID.fromString(STR_GOOWI_BLELINK_COMMAND);
	private static final UUID UUID_GOOWI_BLELINK_INDICATE = UUID.fromString(STR_GOOWI_BLELINK_INDICATE);
	private static final UUID UUID_GOOWI_BLELINK_WRITE = UUID.fromString(STR_GOOWI_BLELINK_WRITE);

	private Context mCxt;
	private String mDeviceAddress;
	private BleBus mBus;
	/**
	 * Set true only when the notify subscription succeeds; cleared by close and by a disconnect of
	 * the open device.
	 */
	private boolean mReady;
	private BleService mListenNotify;
	private BleService mListenIndicate;
	/**
	 * The single bus operation in flight; while non-null, processWriting starts nothing, and
	 * writeOperateResult clears it.
	 */
	private BleService mCurrentWriting;
	/**
	 * Keyed by tag, the sequence number of the first block of a write call.
	 */
	private SparseArray<MultiPacketWriteResponse> mWriteResponse = new SparseArray<BleLink.MultiPacketWriteResponse>();
	/**
	 * Timeout runnables keyed by sequence number, armed when a COMPLETE record is written and
	 * cancelled by processWriteResponse.
	 */
	private SparseArray<Runnable> mWriteTimeoutCallback = new SparseArray<Runnable>();
	/**
	 * Packets not yet moved to mWritingQueue; mPacketIndex keeps each packet by sequence number
	 * until its ACK, NAK or timeout.
	 */
	private Queue<LinkPacket> mPacketQueue = new LinkedList<LinkPacket>();
	private SparseArray<LinkPacket> mPacketIndex = new SparseArray<LinkPacket>();
	/**
	 * Individual bus operations awaiting their turn, including ACK and NAK reports for received
	 * packets.
	 */
	private Queue<BleService> mWritingQueue = new LinkedList<BleService>();
	private Handler mHandler;
	private IReceiver mCustomReceiver;

	// 同一packet的序号
	private int mSequenceNo = 1;
	// packet的缓存
	private ByteBuffer mBuffer;
	/**
	 * Set by an incoming START record and compared against the matching COMPLETE record.
	 */
	private int mExpectSequenceNo;
	private int mExpectLength;
	/**
	 * Tags with a failed packet; later packets carrying one of these tags are dropped without
	 * being sent.
	 */
	private Set<Integer> mFailedTags = new HashSet<Integer>();

	/**
	 * progress reports cumulative acknowledged bytes after each acknowledged packet; response
	 * reports the final outcome.
	 */
	public interface IWriteResponse {
		void progress(int doneBytes, int totalBytes);

		void response(boolean success);
	}

	public interface IReceiver {
		void receive(byte[] data);

		void connected();

		// 打开蓝牙失败
		void openBluetoothFailed();

		// 连接断开
		void disconnected();

		/**
		 * Called with true once the notify subscription succeeds, and with false plus a message on
		 * each failed subscription.
		 */
		void ready(boolean readyToWrite, String errorMsg);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread with one;
	 * timeouts and all callbacks run there.
	 */
	public BleLink(Context context, IReceiver listener) {
		mHandler = new Handler();
		mCxt = context;
		mCustomReceiver = listener;
	}

	public void open(String deviceAddress) {
		log.info("打开");
		// Any earlier bus and its queued work are dropped before the new device is set up.
		close();
		mDeviceAddress = deviceAddress;

		mBus = new BleBus(mCxt, mBusListener, new ILogger() {

			@Override
			public void error(Object message) {
				log.error(message);

			}

			@Override
			public void debug(Object message) {
				log.debug(message);
			}

			@Override
			public void info(Object message) {
				log.info(message);
			}

			@Override
			public void warn(Object message) {
				log.warn(message);
			}
		});

		// Indicate delivers the 5-byte status records and notify delivers body chunks, as
		// dispatched in dataReceived.
		mListenIndicate = new BleService(mDeviceAddress, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_INDICATE, BleService.OperateType.Indicate);
		mListenNotify = new BleService(mDeviceAddress, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_NOTIFY, BleService.OperateType.Notify);

		initUART();
	}

	/**
	 * Queued packets and operations are dropped and pending write listeners are discarded without
	 * a response call.
	 */
	public void close() {
		mReady = false;
		mWritingQueue.clear();
		mPacketQueue.clear();
		mCurrentWriting = null;
		mWriteResponse.clear();
		if (mBus != null) {
			mBus.unlisten(mListenIndicate);
			mBus.unlisten(mListenNotify);
			mBus.stop();
			log.info("关闭");
		}

	}

	/**
	 * Subscribes indicate only; notify is subscribed from listenOperateResult once indicate
	 * succeeds. If listen is refused at once, it is retried a single time after one second.
	 */
	private void initUART() {
		mBus.unlisten(mListenIndicate);
		mBus.unlisten(mListenNotify);
		if (!mBus.listen(mListenIndicate)) {

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBus.listen(mListenIndicate);
				}
			}, 1000);
		}
	}

	public boolean isReady() {
		return mReady;
	}

	/**
	 * Fails at once through response(false) unless open was called and the link is ready. An empty
	 * array still yields one packet whose body is a single zero-length chunk.
	 */
	public void write(byte[] data, IWriteResponse respListener) {
		if (mBus == null) {
			log.error("调用完open,才能执行write");
			if (respListener != null) respListener.response(false);
			return;
		} else if (!mReady) {
			log.error("BleLink尚未就绪");
			if (respListener != null) respListener.response(false);
			return;
		}

		int leftLength = data.length;
		int currBlockLength;
		int tag = mSequenceNo;
		// Sequence numbers wrap at 16 bits, so a tag can recur; clearing an old failure mark keeps
		// this write's packets from being skipped.
		mFailedTags.remove(tag);
		do {
			currBlockLength = leftLength < MAX_BLE_LINK_PACKET_SIZE ? leftLength : MAX_BLE_LINK_PACKET_SIZE;
			byte[] bytes = new byte[currBlockLength];
			System.arraycopy(data, data.length - leftLength, bytes, 0, currBlockLength);
			// Each packet queues its operations in send order: START record, body chunks, COMPLETE
			// record.
			LinkPacket packet = new LinkPacket(mSequenceNo, tag, currBlockLength, bytes);
			BleService service = buildPacketStatus(mSequenceNo, bytes.length, PACKET_STATUS_START);
			packet.add(service);

			int leftBleServiceLength = bytes.length;
			int currBleServiceLength;
			do {
				currBleServiceLength = leftBleServiceLength < MAX_BLE_UART_PACKET_SIZE ? leftBleServiceLength : MAX_BLE_UART_PACKET_SIZE;
				byte[] bleServiceData = new byte[currBleServiceLength];
				System.arraycopy(bytes, bytes.length - leftBleServiceLength, bleServiceData, 0, currBleServiceLength);
				service = new BleService(mDeviceAddress, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, bleServiceData, false);
				service.setTag(mSequenceNo);
				packet.add(service);
				leftBleServiceLength -= currBleServiceLength;
			} while (leftBleServiceLength > 0);

			service = buildPacketStatus(mSequenceNo, bytes.length, PACKET_STATUS_COMPLETE);
			packet.add(service);

			// 每个packet按照seqno
			mPacketQueue.add(packet);
			mPacketIndex.put(mSequenceNo, packet);
			log.debug("准备发送数据:seqId=" + mSequenceNo + "," + Utils.toHexString(bytes));
			// Masked to fit the two-byte sequence field, so 65535 is followed by 0.
			mSequenceNo = (mSequenceNo + 1) & 0xffff;
			leftLength -= currBlockLength;
		} while (leftLength > 0);

		if (respListener != null) {
			// The listener is kept under the tag so results for any of this call's packets reach
			// the same aggregator.
			mWriteResponse.put(tag, new MultiPacketWriteResponse(respListener, data.length));
		}

		processLinkPacket();

	}

	/**
	 * Lays out a status record little-endian: sequence 300 and length 2000 give 2C 01, status, D0
	 * 07. The tag is set to the sequence number so a timeout can find the packet.
	 */
	private BleService buildPacketStatus(int seqId, int length, byte status) {
		byte[] bytes = new byte[5];
		// uint16 应答包序号
		bytes[0] = (byte) (seqId & 0xff);
		bytes[1] = (byte) (seqId >> 8 & 0xff);
		// uint8 应答包状态：0x22 准备发送数据，0x33数据发送完毕，0x44 未完整接收数据，请求重新发送，0x55已经接收数据
		bytes[2] = status;
		// uint16 接收到的或者待发送的数据长度
		bytes[3] = (byte) (length & 0xff);
		bytes[4] = (byte) (length >> 8 & 0xff);

		BleService service = new BleService(mDeviceAddress, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_WRITE, bytes, true);
		service.setTag(seqId);
		return service;
	}

	/**
	 * Reports go behind any operations already queued, then writing is nudged.
	 */
	private void writeReportPacket(int seqId, int length, byte status) {
		BleService service = buildPacketStatus(seqId, length, status);
		mWritingQueue.add(service);
		processWriting();
	}

	/**
	 * Chunks arriving outside a START..COMPLETE window are dropped, and a chunk that would
	 * overflow is dropped whole, so the later COMPLETE fails its position check and is NAKed.
	 */
	private void receivePacketBody(byte[] body) {
		if (mBuffer == null || body == null) return;
		if (body.length > mBuffer.remaining()) {
			log.error("收到的数据超出包长度:seqId=" + mExpectSequenceNo + ",length=" + mExpectLength);
			return;
		}
		mBuffer.put(body);
	}

	/**
	 * START allocates a fresh buffer, discarding any partial one; COMPLETE succeeds only with a
	 * full buffer and a matching length and sequence; ACK and NAK settle our own outgoing packets.
	 * Other status bytes are ignored.
	 */
	private void receivePacketStatus(int seqId, int length, byte status) {
		if (status == PACKET_STATUS_START) {
			mBuffer = ByteBuffer.allocate(length);
			mExpectSequenceNo = seqId;
			mExpectLength = length;
			log.debug("准备接收数据:seqId=" + seqId + "," + "length=" + length);
		} else if (status == PACKET_STATUS_COMPLETE) {
			log.debug("接收数据完毕:seqId=" + seqId + "," + "length=" + length);
			if (mBuffer == null || mBuffer.position() != mExpectLength || mExpectLength != length || seqId != mExpectSequenceNo) {
				log.error("收到错误的包尾");
				writeReportPacket(seqId, length, PACKET_STATUS_NAK);
			} else {
				// The backing array has exactly length bytes and is full here, because position
				// equals the expected length.
				byte[] bytes = mBuffer.array();
				mBuffer.clear();
				mBuffer = null;
				mExpectLength = 0;
				mExpectSequenceNo = 0;
				writeReportPacket(seqId, length, PACKET_STATUS_ACK);
				mReceiver.receive(bytes);
			}
		} else if (status == PACKET_STATUS_ACK) {
			processWriteResponse(seqId, true);

		} else if (status == PACKET_STATUS_NAK) {
			processWriteResponse(seqId, false);
		}
	}

	/**
	 * Holds one block's bus operations until processLinkPacket moves them; the block data and size
	 * serve logging and progress counting.
	 */
	private class LinkPacket {
		private Queue<BleService> bleWritingQueue = new LinkedList<BleService>();
		int seqId;
		int tag;
		byte[] packet;
		int size;

		public LinkPacket(int seqId, int tag, int size, byte[] data) {
			this.seqId = seqId;
			this.tag = tag;
			this.size = size;
			packet = data;
		}

		public void add(BleService service) {
			this.bleWritingQueue.add(service);
		}

		public BleService remove() {
			return bleWritingQueue.remove();
		}

		public boolean isEmpty() {
			return bleWritingQueue.isEmpty();
		}

		@Override
		public String toString() {
			return "Packet:" + seqId;
		};
	}

	/**
	 * Moves at most one packet into the writing queue per call, skipping packets whose tag has
	 * failed. write and every packet result call it, so packets advance as earlier ones settle.
	 */
	private void processLinkPacket() {
		synchronized (mWritingQueue) {
			synchronized (mPacketQueue) {
				while (!mPacketQueue.isEmpty()) {
					LinkPacket packet = mPacketQueue.remove();
					if (packet == null) continue;

					// 同一请求中已有packet发送失败的，不再发送
					if (mFailedTags.contains(packet.tag)) continue;

					// 同一packet的写操作整体放入写队列
					while (!packet.isEmpty()) {
						BleService service = packet.remove();
						mWritingQueue.add(service);
					}

					processWriting();
					break;
				}
			}
		}

	}

	// 如果BLE没有其他操作请求，则进行下一个的写操作
	private void processWriting() {
		// Starts one queued operation if none is in flight. When not ready, the queue is kept and
		// subscription restarts; listenOperateResult calls this again after notify succeeds.
		if (mCurrentWriting == null) {
			if (!mWritingQueue.isEmpty()) {
				if (!mReady) {
					log.warn("BleLink尚未就绪,将重新初始化UART");
					initUART();
				} else {
					mCurrentWriting = mWritingQueue.remove();
					mBus.write(mCurrentWriting);

					// 如果写的是packet末尾，超时无响应,假设发送失败
					if (mCurrentWriting.getCharacteristicUUID().equals(UUID_GOOWI_BLELINK_WRITE)) {
						byte[] data = mCurrentWriting.getWritingData();
						if (data[2] == BleLink.PACKET_STATUS_COMPLETE) {
							final int seqId = mCurrentWriting.getTag();
							Runnable callback = new Runnable() {
								@Override
								public void run() {
									log.error("Packet(seqId=" + seqId + ")超时无响应:10秒");

									processWriteResponse(seqId, false);
								}
							};

							mWriteTimeoutCallback.put(seqId, callback);
							mHandler.postDelayed(callback, 10000L);
						}
					}

				}

			} else {
				log.debug("没有数据要写了");
			}
		} else {
			log.debug("当前有任务在执行,等待完成:" + mCurrentWriting);
		}
	}

	/**
	 * Aggregates packet results for one tag. With 4500 bytes, ACKs add 2000, 4000, then 4500 and
	 * trigger response(true); any failure triggers response(false) and also returns true, so the
	 * entry is removed and later results for that tag find nothing.
	 */
	private class MultiPacketWriteResponse {
		private IWriteResponse originalResponse;
		private int totalBytes;
		private int successBytes;

		MultiPacketWriteResponse(IWriteResponse response, int bytes) {
			originalResponse = response;
			totalBytes = bytes;
		}

		public boolean response(boolean success, int bytes) {
			if (!success) {
				respondToOrignal(false);
				return true;
			} else {
				successBytes += bytes;
				refreshProgress();
				if (successBytes == totalBytes) {
					respondToOrignal(true);
					return true;
				}
				return false;
			}
		}

		private void refreshProgress() {
			// Copied so the posted runnable reports the counts as of this acknowledgement.
			final int currBytes = successBytes;
			final int allBytes = totalBytes;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					originalResponse.progress(currBytes, allBytes);
				}
			});
		}

		private void respondToOrignal(final boolean success) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					originalResponse.response(success);
				}
			});

		}
	}

	/**
	 * Called for a peer ACK, a peer NAK or a timeout. The index entry is removed first, so a
	 * second result for the same sequence number, such as an ACK after a timeout, finds no packet
	 * and only logs.
	 */
	private void processWriteResponse(int seqId, boolean success) {
		LinkPacket packet = mPacketIndex.get(seqId);
		mPacketIndex.remove(seqId);

		if (success) {
			log.debug("Packet(seqId=" + seqId + ")发送成功");
		} else {
			log.error("Packet(seqId=" + seqId + ")发送失败:" + (packet != null ? Utils.toHexString(packet.packet) : "Unknown"));
		}

		Runnable callback = mWriteTimeoutCallback.get(seqId);
		if (callback != null) {
			mHandler.removeCallbacks(callback);
			mWriteTimeoutCallback.remove(seqId);
		}

		if (packet != null) {
			MultiPacketWriteResponse response = mWriteResponse.get(packet.tag);
			if (response != null && response.response(success, packet.size)) {
				mWriteResponse.remove(packet.tag);
			}
			if (!success) {
				mFailedTags.add(packet.tag);
			}
		}

		processLinkPacket();
	}

	/**
	 * Bus events, routed into the status and body handlers and to the caller through mReceiver.
	 */
	private IBusListener mBusListener = new IBusListener() {

		@Override
		public void deviceConnected(String deviceAddress) {
			mReceiver.connected();
		}

		@Override
		public void deviceDisconnected(String deviceAddress) {
			// Events for other addresses are ignored; clearing the in-flight slot keeps a lost
			// write from blocking the queue later.
			if (deviceAddress.equals(mDeviceAddress)) {
				log.warn("连接断开,通道关闭");
				mReady = false;
				mReceiver.disconnected();
				mCurrentWriting = null;
				mBus.unlisten(mListenNotify);
			}
		}

		@Override
		public void openBluetoothFailed() {
			mReceiver.openBluetoothFailed();
		}

		@Override
		public void listenOperateResult(BleService service, UUID characteristic, boolean success) {
			if (success) {
				// The subscription chain runs indicate, then notify, then ready and flush of
				// queued writes.
				if (service == mListenIndicate) {
					mBus.listen(mListenNotify);
				} else if (service == mListenNotify) {
					log.info("接收通道监听成功");
					mReceiver.ready(true, null);
					mReady = true;
					processWriting();
				}
			} else {
				// A failed subscription is retried at once and each failure is reported to the
				// caller.
				log.warn(service + " 监听失败了,将重试");
				mBus.listen(service);
				mReceiver.ready(false, "无法监听收信通道:" + service);
			}
		}

		@Override
		public void readOperateResult(BleService service, UUID characteristic, boolean success) {
		}

		@Override
		public void writeOperateResult(BleService service, UUID characteristic, boolean success) {
			log.debug("writeOperateResult:" + service + ":" + success);
			// A mismatch is only logged; the slot is freed regardless so the queue keeps moving.
			if (mCurrentWriting != null && mCurrentWriting != service) {
				log.error("当前执行中的任务不一致");
			}
			mCurrentWriting = null;
			processWriting();

		}

		@Override
		public void deviceConnecting(String deviceAddress) {
		}

		@Override
		public void deviceRssiRead(String deviceAddress, boolean success, int rssi) {
		}

		@Override
		public void deviceConnectFail(String address) {
		}

		@Override
		public void dataReceived(BleService service, UUID characteristic, byte[] data) {
			// int seqId, short length, byte status
			if (service == mListenIndicate) {
				// A record needs five bytes: 01 00 33 D0 07 decodes to sequence 1, COMPLETE,
				// length 2000.
				if (data == null || data.length < 5) {
					log.error("收到错误的包状态数据");
					return;
				}
				int seqId = (data[1] & 0xff) << 8 | (data[0] & 0xff);
				byte status = data[2];
				int length = ((data[4] & 0xff) << 8) | (data[3] & 0xff);
				receivePacketStatus(seqId, length, status);
			} else if (service == mListenNotify) {
				receivePacketBody(data);
			}
		}
	};

	/**
	 * Forwards each event by posting it to mHandler, so the caller's IReceiver always runs on the
	 * Handler's thread.
	 */
	private IReceiver mReceiver = new IReceiver() {

		@Override
		public void receive(final byte[] packet) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCustomReceiver.receive(packet);
				}
			});
		}

		@Override
		public void connected() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCustomReceiver.connected();
				}
			});
		}

		@Override
		public void disconnected() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCustomReceiver.disconnected();
				}
			});
		}

		@Override
		public void openBluetoothFailed() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCustomReceiver.openBluetoothFailed();
				}
			});
		}

		@Override
		public void ready(final boolean readyToWrite, final String errorMsg) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCustomReceiver.ready(readyToWrite, errorMsg);
				}
			});

		}
	};
}
