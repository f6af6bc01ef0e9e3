/*
 * A singleton TimerTask whose constructor queues a keep-alive and starts a thread that polls every
 * pooled connection about every 100 ms; on its first pass that thread schedules this object on a
 * Timer, first after 10 s and then every 30 s. The poll thread marks stalled or broken connections
 * trash and dispatches selector events on idle ones. Each timed run fails timed-out receive tasks,
 * trashes connections idle past the configured limit, has the pool check its connections, and
 * sends keep-alives on long-unused idle connections. close ends both loops and disconnects every
 * socket.
 */
package com.j1.wireless.sender;

import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYSystem.KeepLiveRequest;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectPool;
import com.j1.wireless.sender.network.HYConnectStatus;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// Keep-Alive
// 1、清理错误的连接
// 2、检测接收队列中的超时请求，并做相应处理
// 3、当连接处于空闲状态时，定时发送keep-alive包，保证连接可用性
public class HYKeepAliveManager extends TimerTask {
	/**
	 * Created lazily; shareInstance is synchronized, so two threads calling it at once get the
	 * same manager and a single poll thread.
	 */
	private static HYKeepAliveManager instance = null;
	
	// timer to push expiredConnnect, receive timeout test,keep-alive
	Timer timer = null;
	private Thread keepAliveThread = null;
    /**
     * volatile so the poll thread sees the value close writes; the thread stops at its next check
     * of the loop, within about 100 ms.
     */
    private volatile boolean cancel = false;

	public HYKeepAliveManager() {
		super();
		
		// The poll thread is started before the first keep-alive is queued.
		_init();
        sendKeep();
	}
	
	public synchronized void close()
	{
		cancel = true;
		timer.cancel();
		disconnect();
	}
	
	/**
	 * A receive task is registered under token 1, the same token as the send task, before the send
	 * task is queued; checkReceiveTask later fails it if it times out.
	 */
	private void sendKeep() {
		HYSenderTask sendTask = new HYSenderTask();
		
		KeepLiveRequest.Builder builder = KeepLiveRequest.newBuilder();
		builder.setStatus(1);
		
		KeepLiveRequest keepAliveRequest = builder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(keepAliveRequest);
		sendTask.setRequestEntity(requestEntity);
		
		sendTask.setToken(1);
		
		requestEntity.packet.token = 1;
		
		HYReceiveTask receive = new HYReceiveTask();
		receive.token = sendTask.getToken();
		
		HYBusinessController.shareInstance().addTask(receive);
		
		HYSenderQueue.shareInstance().executeSenderTask(sendTask);
	}
	
	/**
	 * Besides closing each socket, clears the device token and the device-info flag, then lets the
	 * pool check its connections.
	 */
	public synchronized void disconnect()
	{
		List<HYConnect> allSocket = HYConnectPool.shareInstance().getAllConnect();
		for (HYConnect socket : allSocket)
		{
			socket.disconnect();
		}

		HYUserSessionCacheBean.shareInstance().deviceToken = null;
		HYConnectPool.shareInstance().isSendDeviceInfo = false;
		
		checkTrashConnect();
	}
	
	public void _init() {   

        keepAliveThread = new Thread(new Runnable() {  
            @Override  
            public void run() {  
                if(timer == null) {  
                	_initTimer();
                }  
                while(!cancel) {  
                    try {  
                    	// 延时100ms
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
                     
                    List<HYConnect> connects = HYConnectPool.shareInstance().getAllConnect();
                    for(HYConnect sockConnect : connects) {
                        if(sockConnect.getStatus() == HYConnectStatus.trash) {
                            //不再检测这部份
                        } else {
                            // A connection in the running read state that has received nothing for
                            // more than 46080 ms is trashed; one whose last receive was 50 s ago
                            // is dropped on the next pass.
                            if(System.currentTimeMillis() - sockConnect.receiveUseTime > 46080L && sockConnect.getReadStatus() == HYConnectStatus.runing){
                                sockConnect.setStatus(HYConnectStatus.trash);
                            } else if(sockConnect.getReadStatus() == HYConnectStatus.idle) {
                                try {   
                                    if(sockConnect.socketChannel.isConnected()) {  
                                        // selectNow does not block; each ready key is handled by
                                        // executeSelectKey and then removed from the selected set
                                        // so the next select does not return it again.
                                        int readyKeys = sockConnect.sel.selectNow();  
                                        if(readyKeys > 0) {  
                                            Iterator<SelectionKey> it = sockConnect.sel.selectedKeys().iterator();
                                            SelectionKey key;  
                                            while(it.hasNext()) {  
                                                key = it.next();  
                                                sockConnect.executeSelectKey(key);
                                                try{
                                                	it.remove();
                                                }catch(Exception e)
                                                {
                                                	sockConnect.setStatus(HYConnectStatus.trash);
                                                }
                                            }  
                                        }  
                                    } else {  
                                        // A channel that is not connected, or a selector that
                                        // throws, makes the connection trash.
                                        sockConnect.setStatus(HYConnectStatus.trash);
                                    }  
                                } catch (IOException e) {
                                    sockConnect.setStatus(HYConnectStatus.trash);
                                }  
                            } else {
                            	// Connections whose read status is neither running nor idle are
                            	// only logged.
                            	LogUtils.d(String.format("SENDER KEEPALIVE readStat: %d status: %d channel: %s", sockConnect.getReadStatus(), sockConnect.getStatus(), sockConnect.socketChannel));
                            }  
                        }  
                    }  
                }  
            }  
        });  
        keepAliveThread.start();   
    }
	
	public void _initTimer(){
		
		timer = new Timer();
        // A TimerTask can be scheduled only once, which is why the thread creates the timer only
        // while it is still null.
        timer.schedule(HYKeepAliveManager.this, 10000, 30000);   
	}

	public static synchronized HYKeepAliveManager shareInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		else
		{
			instance = new HYKeepAliveManager();
			return instance;
		}

	}
	
	@Override
	public void run()
	{
		// Trash marks from checkExpiredConnect are made before checkTrashConnect runs, so those
		// connections are handled in the same run.
		checkReceiveTask();
		
		// 检测废弃的连接
		checkExpiredConnect();
		
		checkTrashConnect();
		
		// 检测需要保活的连接，并做对应的处理
		checkKeepAlive();
	}
	public void checkExpiredConnect()
	{
		final List<HYConnect> connects = HYConnectPool.shareInstance().getAllConnect();
		for (HYConnect connect : connects) {
			LogUtils.d(String.format("socket: %s, readStatus: %d", connect, connect.getReadStatus()));
			// Only idle connections are trashed here, and only when unused for at least the
			// configured timeout.
			if ((System.currentTimeMillis() - connect.lastUseTime >= Constants.CONNECTION_IDLE_TIME_OUT)
					&& (connect.status == HYConnectStatus.idle)) {
				connect.setStatus(HYConnectStatus.trash);
			}
		}
	}

    public void checkTrashConnect() {
        HYConnectPool.shareInstance().checkConnect();
    }
	
	public void checkKeepAlive()
	{
		List<HYConnect> connects = HYConnectPool.shareInstance().getAllIdleConnect();
		for (HYConnect sock : connects)
		{
			// With runs every 30 s, a keep-alive goes out between 60 and 90 s after a connection's
			// last use. The status is set to runingKeepAlive before sending, and HYKeepAlive sets
			// it to idle or trash.
			if ((System.currentTimeMillis() - sock.lastUseTime) > 60000)
			{
				sock.setStatus(HYConnectStatus.runingKeepAlive);
				HYKeepAlive keepAlive = new HYKeepAlive();
				keepAlive.connect = sock;
				keepAlive.send();
			}
		}		
	}
	
	// 2、检测接收队列中的超时请求，并做相应处理
	public void checkReceiveTask()
	{
		List<HYReceiveTask> expiredTasks = new ArrayList<HYReceiveTask>();
		// Timed-out tasks not in the running state are collected first and handled after the loop,
		// so the controller's map is not being iterated while they are delivered.
		Iterator<Map.Entry<Integer, HYReceiveTask>> it = HYBusinessController.shareInstance().tasks.entrySet().iterator();  
    	while (it.hasNext())
    	{
    	    Map.Entry<Integer, HYReceiveTask> entry = it.next();
    	    HYReceiveTask task = entry.getValue();
    	    if (task.getState() != HYTaskState.TaskStateRuning)
    	    {
    	    	if (entry.getValue().isTimeout())
    	    	{
    	    		expiredTasks.add(task);
    	    	}
    	    }
    	    
    	}
    	
    	for (HYReceiveTask task : expiredTasks)
    	{
    		// Cancelled tasks are skipped. Each other task is delivered as a timeout error, and
    		// the controller is told to end the thread for its token.
    		if (task.isTaskCancel == false)
    		{
    			task.responseEntity.isError = true;
    			task.responseEntity.errorTitle = "网络错误";
    			task.responseEntity.errorInfo = "数据连接超时";    			
    			HYBusinessController.shareInstance().receiveTask(task);
    			
    			// 完成之后结束该thread
    			HYBusinessController.shareInstance().setThreadCancel(task.token);    			
    		}
    	}
	}
}
