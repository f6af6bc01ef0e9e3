/*
 * Keeps a bounded, process-wide set of socket connections to one server and hands them out to
 * sender tasks. getObject reuses an idle connection or, below capacity, opens one through
 * createObject. createObject runs a handshake before adding the new connection: either the full
 * device-info exchange plus a login check, or just a device-token verify. Each connection's read
 * callback parses a fixed header, matches its token to a receive task (or creates one for server
 * pushes) and submits that task; read or parse failures mark the connection trash so checkConnect
 * can close and drop it. A ReentrantLock guards the list, and its condition wakes a waiter when
 * RemoveObject frees a slot.
 */
package com.j1.wireless.sender.network;

import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.Business.HYResponseEntity;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYReceiveTaskType;
import com.j1.wireless.sender.HYSenderTask;
import com.j1.wireless.sender.HYTaskState;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HYConnectPool {
	/**
	 * Lazily created singleton; shareInstance is synchronized, so two first calls on different
	 * threads get the same pool.
	 */
	static HYConnectPool pool = null;
	// 所有连接
	private  Vector<HYConnect> connects = new Vector<>();
	// 连接池请求等待的锁
	private final Lock lock = new ReentrantLock();
	// 连接池的大小
	int capacity = Constants.CONNECTION_MAX_CAPACITY;
	// 等待这个连接对象的线程
	private Condition hasIdleConn = lock.newCondition();
	
	/**
	 * Set only after the device-info exchange and the login check both return without throwing;
	 * createObject clears it when no existing connection is idle, forcing the full exchange again.
	 */
	public boolean isSendDeviceInfo = false;
	public static synchronized HYConnectPool shareInstance() {
		if (pool == null) {
			pool = new HYConnectPool();
		}
		return pool;
	}

	// / <summary>
	// / 所有连接
	// / </summary>
	public List<HYConnect> getAllConnect() {
		// Returns a copy, so callers such as getObjectByIdle can iterate while other threads add
		// or remove connections.
		lock.lock();
		List<HYConnect> socks = new ArrayList<>();
		for (HYConnect connect : connects) {
			socks.add(connect);
		}
		lock.unlock();
		return socks;
	}

	// / <summary>
	// / 所有的可用连接
	// / </summary>
	public List<HYConnect> getAllIdleConnect() {
		List<HYConnect> socks = new ArrayList<>();
		lock.lock();
		for (HYConnect connect : connects) {
			if (connect.getStatus() == HYConnectStatus.idle) {
				socks.add(connect);
			}
		}
		lock.unlock();
		return socks;
	}

	public void addConnect(HYConnect e) {
		lock.lock();
		connects.add(e);
		lock.unlock();
	}

	// / <summary>
	// / 检查所有的连接并判断所有废弃的连接
	// / </summary>
	public void checkConnect() {
		// Trash status is set by the read callback on a failed or malformed read; such connections
		// are collected first and removed in one step, so the Vector is not changed while it is
		// being iterated.
		lock.lock();
		List<HYConnect> delList = new ArrayList<>();
		for (HYConnect connect : connects) {
			if (connect.getStatus() == HYConnectStatus.trash) {
				connect.disconnect();
				delList.add(connect);
			}
		}
		if (!delList.isEmpty()) {
			connects.removeAll(delList);
		}
		lock.unlock();
	}

	// / <summary>
	// / 返回一个可用的连接
	// / </summary>
	public HYConnect getObjectByIdle() {
		// Looks at a copy taken under lock, since getObject calls it both with and without holding
		// lock. Returns null when no connection is idle.
		HYConnect conn = null;
		for (HYConnect connect : getAllConnect()) {
			if (connect.getStatus() == HYConnectStatus.idle) {
				conn = connect;
				break;
			}
		}
		return conn;
	}

	public HYConnect createObject() throws HYConnectException, IOException {
		// Host and port come from Constants; the connection is opened after the read callback is attached so
		// no incoming data is missed.
		LogUtils.d(String.format("SENDER start connect %s:%s", Constants.SOCKET_SERVER_HOST, Constants.SOCKET_SERVER_PORT));
		HYConnect connect = new HYConnect();
		connect.callback = new HYConnectCallback() {
			@Override
			public void didReadData(HYConnect connect, SocketChannel channel) {
				// Reads one fixed-size header per callback, in as many reads as it takes; a closed
				// stream or exception marks the connection trash and closes it.
				HYResponseEntity entity = new HYResponseEntity();
				ByteBuffer byteBuffer = ByteBuffer.allocate(HYPacket.PacketLength());
				int readByte;
				try {
					readByte = channel.read(byteBuffer);
					while (readByte >= 0 && byteBuffer.hasRemaining()) {
						// After the first read, readByte tracks the buffer position (total header
						// bytes read so far), or -1 once the stream closes; a header arriving in
						// two reads therefore ends with readByte equal to PacketLength().
						readByte = channel.read(byteBuffer) < 0 ? -1 : byteBuffer.position();
					}
					// A closed stream (-1) or any short count drops the connection rather than
					// waiting for the rest.
					if (readByte != HYPacket.PacketLength()) {
						LogUtils.d("SENDER ERROR packet not is length");
						connect.setStatus(HYConnectStatus.trash);
						connect.disconnect();
						return;
					}
					if (readByte <= 0) {
						connect.setStatus(HYConnectStatus.trash);
						connect.disconnect();
						LogUtils.d("SENDER 接受数据出现异常断开连接 read");
						return;
					}
					byteBuffer.flip();
				} catch (IOException e) {
					LogUtils.d("SENDER 接受数据出现异常断开连接 exception");
					connect.setStatus(HYConnectStatus.trash);
					connect.disconnect();
					return;
				}
				if (readByte != HYPacket.PacketLength()) {
					LogUtils.d("SENDER 接受数据出现异常断开连接 包长度出现错误");
					connect.setStatus(HYConnectStatus.trash);
					connect.disconnect();
					return;
				}
				// The length, serviceCode and token checked below come from the header bytes
				// decoded here.
				entity.packet.resetPack(byteBuffer);
				LogUtils.d("SENDER 准备接受数据 总长度: " + entity.packet.length + "channel: %s" + channel);		
				// A header announcing a total length above 20971520 bytes, or a serviceCode of 0,
				// is treated as corrupt, and the connection is dropped.
				if (entity.packet.length > 20971520) {
					connect.setStatus(HYConnectStatus.trash);
					LogUtils.d(String.format("SENDER ERROR 错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了错了 size: %d serviceCode: %d ",entity.packet.length, entity.packet.serviceCode));
					connect.disconnect();
					return;
				}else if (entity.packet.serviceCode == 0) {
					LogUtils.d("SENDER 接受数据出现异常断开连接 serviceCode = 0");
					connect.setStatus(HYConnectStatus.trash);
					connect.disconnect();
					return;
				}
				try {
					LogUtils.d(String.format("SENDER receiveWithToken: %d", entity.packet.token));
					HYReceiveTask receiveTask = HYBusinessController.shareInstance().taskWithToken(entity.packet.token);
					// A task with this token that is still running is polled every 100 ms until it
					// leaves that state, so the new response is not attached to a task still
					// handling the previous one.
					if (receiveTask != null && receiveTask.getState() == HYTaskState.TaskStateRuning) {
						LogUtils.d(String.format("tokenId: channel: %s connect: %s", receiveTask.sockConnect.socketChannel, receiveTask.sockConnect));
						LogUtils.d(String.format("tokenId: %d channel: %s connect: %s", entity.packet.token, channel,connect));
						while (receiveTask.getState() == HYTaskState.TaskStateRuning) {
							Thread.sleep(100);
						}
					}
					// With no task for the token, the server sent data unasked, and a remote-type
					// task is registered under that token; otherwise the token is no longer
					// pending on this connection.
					if (receiveTask == null) {
						LogUtils.d("SENDER 服务器主动推送");
						receiveTask = new HYReceiveTask();
						receiveTask.token = entity.packet.token;
						receiveTask.type = HYReceiveTaskType.ReceiveTypeRemote;
						HYBusinessController.shareInstance().addTask(receiveTask);
					} else {
						connect.removeTaskForToken(receiveTask.token);
					}
					receiveTask.responseEntity = entity;
					receiveTask.channel = channel;
					receiveTask.sockConnect = connect;
					receiveTask.setState(HYTaskState.TaskStateRuning);
					LogUtils.d(String.format("SENDER submitReceiveTask: %s socket:%s token: %d",receiveTask, channel, entity.packet.token));
					connect.setReadStatus(HYConnectStatus.runing);
					receiveTask.submitReceiveTask();
				} catch (Exception e) {
					connect.setStatus(HYConnectStatus.trash);
					connect.disconnect();
				}
			}
		};
		// A connection whose connect or handshake fails is closed before the error is passed on.
		try {
			connect.connect(Constants.SOCKET_SERVER_HOST,Constants.SOCKET_SERVER_PORT);
			// The handshake depends on whether any existing connection is idle: if none is, the
			// full device-info exchange runs again; otherwise only the stored device token is sent
			// for verification.
			List<HYConnect> socks = new ArrayList<>();
			for (HYConnect conn : connects) {
				if (conn.getStatus() == HYConnectStatus.idle) {
					socks.add(connect);
					break;
				}
			}
			if (socks.size() <= 0) {
				isSendDeviceInfo = false;
			}
			if (!isSendDeviceInfo) {
				sendDeviceInfo(connect);
			} else {
				sendVerityToken(connect);
			}
		} catch (Exception e) {
			connect.disconnect();
			throw e;
		}
		LogUtils.d(String.format("SENDER add connect %s", connect));
		// getObject calls this while holding lock, so its capacity check and this add are not
		// interleaved with other getObject callers.
		connects.add(connect);
		return connect;
	}

	/**
	 * Blocking request/reply used by the handshake methods, synchronized on the pool so only one
	 * such exchange runs at a time. It waits up to 50000 ms for the channel to become readable and
	 * throws IOException when select reports no key.
	 */
	synchronized public HYResponseEntity send(HYRequestEntity requestEntity, HYConnect connect) throws IOException, HYConnectException {
		connect.send(requestEntity.data());
		int numKey = connect.sel.select(50000);
		SocketChannel readChannel = null;
		if (numKey > 0) {
			Iterator<SelectionKey> keys = connect.sel.selectedKeys().iterator();
			while (keys.hasNext()) {
				SelectionKey readKey = keys.next();
				if (readKey.isReadable()) {
					readChannel = (SocketChannel) readKey.channel();
					// Removing the key from the selected set lets later select calls report the
					// channel again.
					keys.remove();
					break;
				}
			}
		}else{
			throw new IOException("SENDER sync sender ERROR SELECT");
		}
		if (readChannel == null) {
			throw new IOException("SENDER sync SENDER ERROR channel not is empty");
		}
		// The header and body are each read until full, waiting up to 50000 ms for every further
		// part of a reply split across TCP segments; a closed stream or a timeout throws.
		ByteBuffer buf = ByteBuffer.allocate(HYPacket.PacketLength());
		int readByte = connect.socketChannel.read(buf);
		while (readByte >= 0 && buf.hasRemaining() && connect.sel.select(50000) > 0) {
			connect.sel.selectedKeys().clear();
			readByte = connect.socketChannel.read(buf);
		}
		if (buf.hasRemaining()) {
			throw new IOException("SENDER SYNC ERROR READ LENGTH ");
		}
		HYResponseEntity response = new HYResponseEntity();
		buf.flip();
		response.packet.resetPack(buf);
		// The header total length and the body length are each limited to 20480 bytes; a negative
		// body length would otherwise make ByteBuffer.allocate throw.
		if (response.packet.length > 20480) {
			throw new IOException("SENDER SYNC ERROR PACKAGE LENGTH > 20M");
		}
		if (response.packet.bodyLength < 0 || response.packet.bodyLength > 20480) {
			throw new IOException("SENDER SYNC ERROR bodyLENGTH ");
		}
		ByteBuffer bodyBuf = ByteBuffer.allocate(response.packet.bodyLength);
		int bodyReadByte = connect.socketChannel.read(bodyBuf);
		while (bodyReadByte >= 0 && bodyBuf.hasRemaining() && connect.sel.select(50000) > 0) {
			connect.sel.selectedKeys().clear();
			bodyReadByte = connect.socketChannel.read(bodyBuf);
		}
		if (bodyBuf.hasRemaining()) {
			throw new IOException("SENDER SYNC ERROR bodyLENGTH ");
		}
		bodyBuf.flip();
		// The body is decoded into a message chosen by the header's serviceCode.
		response.entity = HYBusiness.shareInstance().executeResponseWithServiceCode(response.packet.serviceCode, bodyBuf);
		return response;
	}

	synchronized public void sendVerifyLoginInfo(HYConnect connect) throws IOException, HYConnectException {
		// Runs only for a logged-in session: a nonzero reply status logs the session out, and
		// status 0 stores the returned user and token.
		if (HYUserSessionCacheBean.shareInstance().isLogin()) {
			HYUser.loginVerifyRequest.Builder builder = HYUser.loginVerifyRequest.newBuilder();
			builder.setToken(HYUserSessionCacheBean.shareInstance().token);
			HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(builder.build());
			HYResponseEntity responseEntity = send(entity, connect);
			HYUser.LoginResponse loginResponse = (HYUser.LoginResponse) responseEntity.entity;
			if (loginResponse.getStatus() != 0) {
				HYUserSessionCacheBean.shareInstance().logout();
			} else {
				HYUserSessionCacheBean.shareInstance().login(loginResponse.getUser(), loginResponse.getToken());
			}
		}
	}

	synchronized public void sendDeviceInfo(HYConnect connect) throws HYConnectException, IOException {
		// On a nonzero status an IOException is thrown and the flag stays false, so the next call
		// retries; the flag is set only after the login check also returns without throwing.
		if(!isSendDeviceInfo){
			HYSystem.deviceInfoRequest.Builder builder = HYSystem.deviceInfoRequest.newBuilder();
			builder.setClientMac(Constants.DEVICE_MAC);
			builder.setClientSystemModel(Constants.DEVICE_MODEL);
			builder.setClientSystemVersion(Constants.DEVICE_SYSTEM_VERSION);
			builder.setUuid(Constants.DEVICE_UUID);
			builder.setClientVersion("doctor-" + Constants.APP_VERSION_CODE);
			HYSystem.deviceInfoRequest deviceInfo = builder.build();
			HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(deviceInfo);
			HYResponseEntity response = send(requestEntity, connect);
			HYSystem.VerifyResponse verifyResponse = (HYSystem.VerifyResponse) response.entity;
			if (verifyResponse.getStatus() != 0) {
				throw new IOException("deviceInfo status not is 0");
			}
			LogUtils.d(String.format("SENDER deviceToken: %s", verifyResponse.getToken()));
			HYUserSessionCacheBean.shareInstance().deviceToken = verifyResponse.getToken();
			sendVerifyLoginInfo(connect);
			isSendDeviceInfo = true;
		}
	}

	/**
	 * Writes the verify request without reading a reply; the token is left out when no device
	 * token is stored yet, while the UUID is always sent.
	 */
	public void sendVerityToken(HYConnect connect) throws HYConnectException, IOException {
		HYSystem.VerifyRequest.Builder builder = HYSystem.VerifyRequest.newBuilder();
		if (HYUserSessionCacheBean.shareInstance().deviceToken != null) {
			builder.setToken(HYUserSessionCacheBean.shareInstance().deviceToken);
		}
		builder.setUuid(Constants.DEVICE_UUID);
		HYSystem.VerifyRequest verifyEntity = builder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(verifyEntity);
		connect.send(requestEntity.data());
	}

	// / <summary>
	// / 删除连接
	// / </summary>
	public void RemoveObject(HYConnect sock) {
		// Closes the connection, removes it and wakes one thread waiting in getObject for a free
		// slot.
		lock.lock();
		sock.disconnect();
		connects.remove(sock);
		hasIdleConn.signal(); // send signal to one waiting thread only
		lock.unlock();
	}

	// / <summary>
	// / 返回一个编辑对象
	// / </summary>
	public HYConnect getObject(HYSenderTask senderTask) {
		// Waits while the pool is full, nothing is idle and the task is not cancelled, re-checking
		// every 1 ms or on a signal. Example: with capacity 2 and both connections running, once
		// RemoveObject drops one the size is 1, so the loop exits and a new connection can be
		// created.
		while (connects.size() >= capacity && getObjectByIdle() == null && !senderTask.isTaskCancel()) {
			// 当前对象全部在使用中則等待1毫秒尝试是否有可用连接
			lock.lock();
			try {
				hasIdleConn.await(1, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return null;
			} finally {
				lock.unlock();
			}
		}
		HYConnect connect = null;
		// A task cancelled while waiting gets null.
		if (senderTask.isTaskCancel()) {
			return connect;
		}
		lock.lock();
		try {
			// Reusing an idle connection comes first; a new one is opened only under capacity. If
			// createObject throws, connect stays null and the error is only printed.
			connect = getObjectByIdle();
			if (connect == null && connects.size() < capacity) {
				try {
					connect = createObject();
				} catch (HYConnectException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					connect = null;
				}
			}
			if(connect != null){
				// Marking the connection running under lock keeps other callers' getObjectByIdle
				// from handing it out again.
				connect.setStatus(HYConnectStatus.runing);
			}
		} finally {
			lock.unlock();
		}
		return connect;
	}

}
