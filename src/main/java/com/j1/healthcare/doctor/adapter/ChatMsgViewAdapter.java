/*
 * Binds chat message records to list rows, choosing a left or right row layout by comparing each
 * record's sender id with the logged-in user's id, which is read once at construction. getView
 * inflates or reuses a row, loads an avatar from fromUrl or toUrl, and fills the row for text,
 * image or voice messages. setIconUrl has to be called before rows are drawn, or no avatar is
 * requested. Tapping a voice row streams audio through the single player in playAudio, and tapping
 * an image opens BigPictureActivity with a screen-sized path. stopPlayer releases that player, and
 * playAudio builds a new one when it is null.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.BigPictureActivity;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.j1.healthcare.doctor.utils.ImgHttpUtils;
import com.j1.pb.model.HYChat;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter{

	/**
	 * 句柄变量，上下文。
	 */
	private Context mContext;

	/**
	 * 对象定义变量，聊天信息。
	 */
	private List<HYChat.MessageRecord> msgRecordList;

	/**
	 * 影像定义变量，界面适配器。
	 */
	private LayoutInflater mInflater;
	/**
	 * 聊天头像地址 from
	 */
	private String fromUrl;
	/**
	 * 聊天头像地址 to
	 */
	private String toUrl;
	/**
	 * xUtils 缓存图片库
	 */
	private BitmapUtils bitmapUtils;
	/**
	 * 图片全屏显示 保持屏幕大小；
	 */
	private WindowManager wm;
	private Intent intent;
	/**
	 * 语音流
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * 当前登录用户id
	 */
	private int userId = -1;
	/**
	 * ChatMsgViewAdapter构造函数
	 * @param context
	 * @param msgRecordList
	 */
	public ChatMsgViewAdapter(Context context, List<HYChat.MessageRecord> msgRecordList ) {
		mContext = context;
		this.msgRecordList = msgRecordList;
		if(HYUserSessionCacheBean.shareInstance().user!=null){
			userId = HYUserSessionCacheBean.shareInstance().user.getId();
		}
		mInflater = LayoutInflater.from(context);
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The loader must exist before the first getView, which calls display on it for every row.
		initBitmapUtils();
	}
	/**
	 * 医生头像 患者头像
	 * @param fromUrl
	 * @param toUrl
	 */
	public void setIconUrl(String fromUrl,String toUrl){
		this.fromUrl = fromUrl;
		this.toUrl = toUrl;
	}
	/**
	 * RGB_565 uses 2 bytes per pixel, and the size cap is the screen size scaled down by 3, which
	 * limits memory per decoded image.
	 */
	public void initBitmapUtils() {
		bitmapUtils = BitmapHelper.getBitmapUtils(mContext);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// 设定最大显示大小
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(mContext).scaleDown(3));
	}

	@Override
	public int getCount() {
		return msgRecordList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgRecordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		HYChat.MessageRecord entity = msgRecordList.get(position);

		// A record whose fromId equals userId gets IMVT_TO_MSG and the right layout; every other
		// record gets IMVT_COM_MSG and the left layout.
		if (entity.getFromId() == userId) {
			return IMsgViewType.IMVT_TO_MSG;
		} else {
			return IMsgViewType.IMVT_COM_MSG;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of IMsgViewType values, so the ListView keeps a separate recycle
		// pool per layout and never hands a left row to a right position.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HYChat.MessageRecord record = msgRecordList.get(position);
		ViewHolder viewHolder = null;
		// A reused view already has the layout for this position's type, because of the separate
		// recycle pools, so only a new view needs inflating and injecting.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (getItemViewType(position) == IMsgViewType.IMVT_COM_MSG) {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
			}
			ViewUtils.inject(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Incoming rows show toUrl with the patient placeholder, and own rows show fromUrl with
		// the doctor placeholder. The loader's default images are shared, so they are set again
		// before each display call. When the URL is null, no display call is made for the icon
		// view.
		if (getItemViewType(position) == IMsgViewType.IMVT_COM_MSG) {
			if(toUrl!=null){
				bitmapUtils.configDefaultLoadingImage(R.drawable.patient_head_male_0_20);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.patient_head_male_0_20);
				// The image path comes from ImgHttpUtils.setImageSize with 140 by 140 and is
				// appended to the read prefix.
				bitmapUtils.display(viewHolder.ivIcon,
						"http://img.example/upload/read/"+ImgHttpUtils.setImageSize(toUrl, 140, 140));
			}
		}else{
			if(fromUrl!=null){
				bitmapUtils.configDefaultLoadingImage(R.drawable.doctor_default);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.doctor_default);
				bitmapUtils.display(viewHolder.ivIcon,
						"http://img.example/upload/read/"+ImgHttpUtils.setImageSize(fromUrl, 140, 140));
			}
		}
		final HYChat.MessageInfo msg = record.getMsg();

		viewHolder.tvSendTime.setText(msg.getCreateDate());
		// Kept final so the click listeners created below see this row's message type rather than
		// a later one.
		final int msgType = msg.getMsgType().getNumber();
	
		// Each case sets the visibility of both content views, because a recycled row may last
		// have shown another message type.
		switch (msgType) {
		case HYChat.MsgType.text_VALUE: // 文字
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.ivContent.setVisibility(View.GONE);
			viewHolder.tvContent.setText(msg.getMsgValue());
			// Clears the speaker icon that a recycled voice row may have left on the text view.
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // 设置文字左右上下的图
			viewHolder.tvTime.setText("");
			break;
		case HYChat.MsgType.image_VALUE: //图片
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.ivContent.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setText("");
			
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_picture);
			// The thumbnail is requested at 140 by 140, and the full-size path is built only when
			// it is tapped.
			bitmapUtils.display(viewHolder.ivContent, "http://img.example/upload/read/"+ImgHttpUtils.setImageSize(msg.getMsgValue(), 140, 140));
			break;
		case HYChat.MsgType.voice_VALUE: //语音
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.ivContent.setVisibility(View.GONE);
			viewHolder.tvContent.setText("");
			// A voice row shows no text, only the speaker drawable on the right of the content
			// view.
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_list, 0); // 设置文字左右上下的图
			break;
		// Other message types change neither content view, so the row keeps what it showed before
		// it was recycled.
		default:
			break;
		}

		// The listener is attached to every row but acts only when this row's message is voice.
		viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (msgType == HYChat.MsgType.voice_VALUE) {
	                    LogUtils.e("http://img.example/upload/read/" + msg.getMsgValue());
	                    // 如果是语音类型，启动播放音频函数。
	                    playAudio("http://img.example/upload/read/" + msg.getMsgValue());
	            }
			}
		});
		viewHolder.ivContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The big-image path asks for the current display width and height, so the
				// full-screen image matches the screen.
				int width = wm.getDefaultDisplay().getWidth();
			    int height = wm.getDefaultDisplay().getHeight();
				String bigImagePath = "http://img.example/upload/read/"
						+ ImgHttpUtils.setImageSize(msg.getMsgValue(),
								width, height);
				intent = new Intent(mContext,BigPictureActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imgPath", bigImagePath);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}
	/**
     * 播放音频，正在播放的音频先停止
     * @param url 音频地址
     */
    private void playAudio(String url) {
        try {
            if (mMediaPlayer == null){
                mMediaPlayer = new MediaPlayer();
            }else{
                if (mMediaPlayer.isPlaying()){
                    mMediaPlayer.stop();
                }
            }
            // reset is needed before setDataSource on a player that has already been used, or the
            // call fails in the wrong state.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Leaves the player stopped; the next playAudio resets it before loading
					// another clip.
					mp.stop();
				}
			});
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Stops the player if it is playing and releases it; a null player is rebuilt on the next
	 * playAudio.
	 */
	public void stopPlayer(){
		if(mMediaPlayer!=null){
			try {
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
			
	}
	/**
	 * ViewUtils.inject fills these fields by the ViewInject ids, so both row layouts must contain
	 * every id.
	 */
	static class ViewHolder {
		@ViewInject(R.id.tv_sendtime)
		public TextView tvSendTime;
		@ViewInject(R.id.tv_username)
		public TextView tvUserName;
		@ViewInject(R.id.iv_userhead)
		public ImageView ivIcon;
		@ViewInject(R.id.tv_chatcontent)
		public TextView tvContent;
		@ViewInject(R.id.tv_time)
		public TextView tvTime;
		@ViewInject(R.id.iv_chatcontent)
		public ImageView ivContent;
	}

	/**
	 * The values must be 0 and 1, because getItemViewType has to return a number from 0 up to
	 * getViewTypeCount minus one.
	 */
	public interface IMsgViewType {
		/**
		 * 表示IMVT_COM_MSG消息类型
		 */
		int IMVT_COM_MSG = 0;
		/**
		 * 表示IMVT_TO_MSG消息类型
		 */
		int IMVT_TO_MSG = 1;
	}

}
