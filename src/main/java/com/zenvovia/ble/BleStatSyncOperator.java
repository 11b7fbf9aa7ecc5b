/*
 * Drives a request and response exchange over a BleLink that fetches, and separately erases, a
 * block of statistics data. download writes a length query. handlePacket answers the 0x0E reply by
 * writing a download request, and answers the 0x0F reply by switching to a streaming mode in which
 * every later packet is appended to dataBuffer until recordBytes have arrived. Each stage arms
 * downloadFailCallback on the main-thread handler with its own timeout and fail type. The success
 * and fail runnables clear the shared state and post the user callback. delete follows the same
 * pattern with a single 0x11 round trip.
 */
package com.zenvovia.ble;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BleStatSyncOperator {
	private BleLink link;
	private Logger log = Logger.getLogger(BleStatSyncOperator.class);
	private DownloadCallback downloadCallback;
	private DeleteCallback deleteCallback;
	private Handler handler;
	/**
	 * Total payload length announced by the 0x0E reply. It also caps buffer growth and packet
	 * truncation, and reaching it completes the download.
	 */
	private int recordBytes;
	private ByteBuffer dataBuffer;
	/**
	 * True only between a successful 0x0F reply and the end of the download; while it is set,
	 * handlePacket treats every packet as payload without checking a header.
	 */
	private boolean downloading;
	/**
	 * Read by downloadFailCallback when it reports, so each stage sets it before arming the
	 * timeout that might fire.
	 */
	private DownloadFailType downloadFailType;

	public BleStatSyncOperator(BleLink link) {
		this.link = link;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A second call while downloadCallback is still set is only logged: the first request keeps
	 * running and the new callback is never notified. A null callback goes through
	 * downloadFailCallback, which also fails and clears any download already in progress.
	 */
	public void download(DownloadCallback downloadCallback) {
		if (downloadCallback == null) {
			log.error("download的callback不能为null");
			this.downloadFailType = DownloadFailType.Unknow;
			downloadFailCallback.run();
		} else {
			if (this.downloadCallback != null) {
				log.error("当前已经有download动作正在进行");
			} else {
				this.downloadCallback = downloadCallback;
				byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x0E };
				link.write(bytes, null);
				this.downloadFailType = DownloadFailType.Timeout0x0E;
				// If no 0x0E reply arrives within 5 s, downloadFailCallback reports Timeout0x0E.
				handler.postDelayed(downloadFailCallback, 5000);// 5秒后请求超时
				log.info("请求查询统计数据:" + Utils.toHexString(bytes));
			}
		}
	}

	public static interface DownloadCallback {
		public void fail(DownloadFailType failType);

		public void progress(int sent, int total);

		public void done(byte[] data);
	}

	public static enum DownloadFailType {
		/**
		 * toString returns info, so printing a fail type shows its description text.
		 */
		Timeout0x0E("查询超时"), Timeout0x0F("下载请求超时"), Timeout("下载超时"), Riding("骑行中"), Unknow("未知");
		private String info;

		private DownloadFailType(String info) {
			this.info = info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		@Override
		public String toString() {
			return info;
		}
	}

	public static interface DeleteCallback {
		public void fail();

		public void success();
	}

	/**
	 * Follows the same single-request rule as download: the callback field marks the request as
	 * pending until deleteSuccessCallback or deleteFailCallback clears it.
	 */
	public void delete(DeleteCallback deleteCallback) {
		if (deleteCallback == null) {
			log.error("delete的callback不能为null");
			deleteFailCallback.run();
		} else {
			if (this.deleteCallback != null) {
				log.error("当前已经有delete动作正在进行");
			} else {
				this.deleteCallback = deleteCallback;
				byte[] bytes = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x11 };
				link.write(bytes, null);
				handler.postDelayed(deleteFailCallback, 20000);// 20秒后请求超时
				log.info("请求删除统计数据:" + Utils.toHexString(bytes));
			}
		}
	}

	/**
	 * Removes itself first, so a direct call also cancels any pending timeout. The callback is
	 * copied to a local before downloadCallback is nulled, because the posted runnable runs later
	 * on the handler thread, after the field is cleared.
	 */
	private final Runnable downloadFailCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(downloadFailCallback);
			downloading = false;
			dataBuffer = null;
			final DownloadCallback callback = downloadCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail(downloadFailType);
					}
				});
			}
			downloadCallback = null;
		}
	};

	private final Runnable downloadSuccessCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(downloadFailCallback);
			downloading = false;
			final DownloadCallback callback = downloadCallback;
			if (callback != null) {
				// Capacity equals recordBytes here, because ensureCapacity never grows past
				// recordBytes and position has reached it, so array() yields exactly the payload.
				// With recordBytes 0 it is the empty array from allocate(0).
				final byte[] data = dataBuffer.array();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.done(data);
					}
				});
			}
			dataBuffer = null;
			downloadCallback = null;
		}
	};

	private final Runnable deleteFailCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(deleteFailCallback);
			final DeleteCallback callback = deleteCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.fail();
					}
				});
			}
			deleteCallback = null;
		}
	};

	private final Runnable deleteSuccessCallback = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(deleteFailCallback);
			final DeleteCallback callback = deleteCallback;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.success();
					}
				});
			}
			deleteCallback = null;
		}
	};

	/**
	 * Only removes pending timeouts; the stored callbacks, downloading and dataBuffer keep their
	 * values.
	 */
	public void cancelAll() {
		if (handler != null) {
			handler.removeCallbacks(downloadFailCallback);
			handler.removeCallbacks(deleteFailCallback);
		}
	}

	public boolean handlePacket(byte[] bytes) {
		if (downloading) {
			// 处理下载结果
			if (dataBuffer.position() == 0) {
				// The first data packet carries two leading bytes that are not payload, and they
				// are dropped.
				bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
			}
			// Trims the excess so position never passes recordBytes: with 4990 of 5000 stored, a
			// 20-byte packet keeps only 10 bytes.
			if (dataBuffer.position() + bytes.length > recordBytes) {
				log.warn("此数据包超出了预期的长度,将被截取,最多还需要" + (recordBytes - dataBuffer.position()) + "字节,此数据包包含" + bytes.length + "字节");
				bytes = Arrays.copyOfRange(bytes, 0, recordBytes - dataBuffer.position());
			}
			ensureCapacity(bytes.length);
			dataBuffer.put(bytes);
			final int progress = dataBuffer.position();
			final DownloadCallback callback = downloadCallback;
			if (callback != null) {
				final int total = recordBytes;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.progress(progress, total);
					}
				});
			}
			log.debug("已接收Trip File数据:" + dataBuffer.position() + "字节");
			if (dataBuffer.position() == recordBytes) {
				downloadSuccessCallback.run();
			}
			return true;
		} else {
			// 处理查询结果
			if (bytes[1] == (byte) 0x81 && bytes[0] == (byte) 0x71 && bytes[2] == (byte) 0x80 // 必须的头标识
					&& bytes[4] == (byte) 0x0E // 查询统计数据的响应
			) {
				if (bytes[3] == (byte) 0x01) {
					// Bytes 5 to 8 hold the length as an unsigned little-endian value: 10 27 00 00
					// gives 10000, while FF FF FF FF gives 4294967295, which exceeds
					// Integer.MAX_VALUE and fails the download.
					long length = unsignedIntToLong(bytes, 5);
					if (length > Integer.MAX_VALUE) {
						log.error("统计数据长度无效:" + Utils.toHexString(bytes));
						downloadFailType = DownloadFailType.Unknow;
						downloadFailCallback.run();
						return true;
					}
					recordBytes = (int) length;
					log.info("0E响应:" + Utils.toHexString(bytes) + ":统计数据长度:" + recordBytes);
					dataBuffer = ByteBuffer.allocate(0);
					// A zero length completes at once with an empty array, and no 0x0F request is
					// sent.
					if (recordBytes > 0) {
						handler.removeCallbacks(downloadFailCallback);
						byte[] buf = new byte[] { (byte) 0x71, (byte) 0x81, (byte) 0x0F };
						link.write(buf, null);
						downloadFailType = DownloadFailType.Timeout0x0F;
						handler.postDelayed(downloadFailCallback, 20000);// 20秒后请求超时
						log.info("请求下载统计数据:" + Utils.toHexString(buf));
					} else {
						downloadSuccessCallback.run();
					}
				} else {
					downloadFailCallback.run();
				}
				return true;
			} else if (bytes[1] == (byte) 0x81 && bytes[0] == (byte) 0x71 && bytes[2] == (byte) 0x80 // 必须的头标识
					&& bytes[4] == (byte) 0x0F // 下载统计数据的响应
			) {
				if (bytes[3] == (byte) 0x01) {
					downloading = true;
					handler.removeCallbacks(downloadFailCallback);
					downloadFailType = DownloadFailType.Timeout;
					// The timeout scales with size, one second per whole KiB plus ten: 5000 bytes
					// gives (4 + 10) * 1000 = 14000 ms.
					handler.postDelayed(downloadFailCallback, (recordBytes / 1024 + 10) * 1000);
					// Reports 0 of recordBytes so the caller sees progress begin before any
					// payload arrives.
					progressDownload(0, recordBytes);
				} else {
					log.error("下载统计数据失败:" + Utils.toHexString(bytes));
					if(bytes[5] == (byte)0x01){//骑行中
						downloadFailType = DownloadFailType.Riding;
					}else{
						downloadFailType = DownloadFailType.Unknow;
						// setInfo changes the shared Unknow constant, so its text stays as this
						// packet's hex for later Unknow reports until it is set again.
						downloadFailType.setInfo(Utils.toHexString(bytes));
					}
					downloadFailCallback.run();
				}
				return true;
			} else if (bytes[1] == (byte) 0x81 && bytes[0] == (byte) 0x71 && bytes[2] == (byte) 0x80 // 必须的头标识
					&& bytes[4] == (byte) 0x11 // 删除统计数据的响应
			) {
				if (bytes[3] == (byte) 0x01) {
					deleteSuccessCallback.run();
				} else {
					deleteFailCallback.run();
				}
				return true;
			} else {
				// false tells the caller that this operator did not handle the packet.
				return false;
			}
		}
	}

	private void progressDownload(final int sent, final int total) {
		final DownloadCallback callback = downloadCallback;
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.progress(sent, total);
				}
			});
		}
	}

	private void ensureCapacity(int additional) {
		int required = dataBuffer.position() + additional;
		if (required > dataBuffer.capacity()) {
			// Grows to at least the required size, doubling when that is larger, and never past
			// recordBytes. With 5000 expected and 18-byte packets, capacity goes 0, 18, 36, 72.
			int capacity = (int) Math.min((long) recordBytes, Math.max((long) required, 2L * dataBuffer.capacity()));
			ByteBuffer grown = ByteBuffer.allocate(capacity);
			// flip limits the old buffer to the bytes written, so put copies only those bytes into
			// the new one.
			dataBuffer.flip();
			grown.put(dataBuffer);
			dataBuffer = grown;
		}
	}

	private long unsignedIntToLong(byte[] b, int offset) {
		ByteBuffer buffer = ByteBuffer.wrap(b, offset, 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// getInt sign-extends into the long, and the mask restores the unsigned 32-bit value.
		long value = buffer.getInt();
		return value & 0x00000000ffffffffL;
	}

}
