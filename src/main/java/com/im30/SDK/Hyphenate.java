package com.im30.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.im30.bok.BDActivity;
import com.im30.bok.BDJni;
import com.im30.bok.SDKManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges the Hyphenate chat SDK to native game code through BDJni: login, joining one chat room,
 * recording and sending voice clips, and playing received clips. Incoming room messages are
 * filtered by the current room and join time, stored in msgDB under their message ID and announced
 * to native code, which later passes that ID back to playVoice. Results go to native code through
 * runOnGLThread, while playback runs on the UI thread. All state is static (room, join time,
 * message map, recorder, player) and is touched from SDK callback threads.
 */
public class Hyphenate implements SDKManager.SDKAdapter {
	static Hyphenate _instance = null;

	@Override
	public void onCreate(Activity context) {
		EMOptions options = new EMOptions();
		// With auto login off, a session exists only after login() succeeds.
		options.setAutoLogin(false);
		EMClient.getInstance().init(context, options);
		EMClient.getInstance().setDebugMode(false);
		

		EMClient.getInstance().chatManager().addMessageListener(msgListener);
	}
	@Override
	public void onDestroy(Activity context) {
		// Leaves the room last joined through gotoRoom, detaches the listener and releases the
		// shared player, so no playback outlives the activity.
		EMClient.getInstance().chatroomManager().leaveChatRoom(CurrentRoomID);
		EMClient.getInstance().chatManager().removeMessageListener(msgListener);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	@Override
	public void onResume(Activity context) {
		EMClient.getInstance().chatManager().addMessageListener(msgListener);
	}
	@Override
	public void onPause(Activity context) {
		EMClient.getInstance().chatManager().removeMessageListener(msgListener);
	}

	@Override
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static Hyphenate getInstance() {
		if (_instance == null) {
			_instance = new Hyphenate();
		}

		return _instance;
	}
	
	/**
	 * Set only when a gotoRoom join succeeds and emptied by clearRoomState. Every incoming
	 * message's target is compared against it.
	 */
	private static String CurrentRoomID = "";
	/**
	 * Wall-clock time of the last successful join. Messages stamped at or before it are ignored.
	 */
	private static long CurrentEnterRoomTime = 0;
    private static EMMessageListener msgListener = new EMMessageListener() {
		
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			for (EMMessage msg : messages) {
				Log.d("current" + CurrentRoomID, "message" + msg.getTo());
				// Example: after a join at time 1000, a room message stamped 900 is dropped and
				// one stamped 1200 is stored and announced.
				if(msg.getTo().equals(CurrentRoomID) && msg.getMsgTime() > CurrentEnterRoomTime)
				{
					final String msgID = msg.getMsgId();
					final String msgFrom = msg.getFrom();
					String msgNameRaw= "";
					// stopVoiceRecord sets this attribute on outgoing clips. If a message lacks
					// it, the name stays empty and the message is still delivered.
					try{
						msgNameRaw = msg.getStringAttribute("name");
					}catch(Exception e){
						Log.d("main", "Can not get message name!!");
					}
					final String msgName = msgNameRaw;
					// The message is stored before native code is notified, so a playVoice call
					// with this ID can find it.
					msgDB.put(msgID, msg);
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							BDJni.onHyphenateMessages(msgID, msgFrom, msgName);
						}
					});
				}
			}
		}
		
		@Override
		public void onCmdMessageReceived(List<EMMessage> messages) {
			
		}
		
		@Override
		public void onMessageReadAckReceived(List<EMMessage> messages) {
		}
		
		@Override
		public void onMessageDeliveryAckReceived(List<EMMessage> message) {
		}
		
		@Override
		public void onMessageChanged(EMMessage message, Object change) {
			// Only voice messages are of interest here, since download state matters only for
			// playback.
			if (!(message.getBody() instanceof EMVoiceMessageBody))
				return;
			EMVoiceMessageBody body = (EMVoiceMessageBody)message.getBody();
			// When a stored clip finishes downloading, its entry is replaced by the changed
			// message object, so playVoice sees the SUCCESSED status.
			if(msgDB.containsKey(message.getMsgId()) && body.downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
				msgDB.remove(message.getMsgId());
				msgDB.put(message.getMsgId(), message);
			}
		}
	};
	
	/**
	 * This map is synchronized because the SDK listener writes to it and playVoice reads from it
	 * on other threads. Entries are only added or replaced, so the map grows with every accepted
	 * message.
	 */
	private static Map<String, EMMessage> msgDB = Collections.synchronizedMap(new HashMap<String, EMMessage>());
	private static VoiceRecorder voiceRecorder = null;
	/**
	 * These codes go to native code in place of SDK error codes. VoiceDownloadUnfinish marks a
	 * clip that cannot be played yet.
	 */
	private static int VoiceRecordErrorCode = 34215130;
	private static int VoicePlayingErrorCode = 34255109;
	private static int VoiceDownloadUnfinish = 99999999;
	/**
	 * One player is shared by all playback. It is reset before each clip and released in
	 * onDestroy.
	 */
	private static MediaPlayer mediaPlayer = null;
	
	/**
	 * On success, groups and conversations are loaded before code 0 is reported. On error, the SDK
	 * code and message are forwarded unchanged.
	 */
	public void login(final String username, final String passwd){
		EMClient.getInstance().login(username,passwd,new EMCallBack() {//回调
			@Override
			public void onSuccess() {
				EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateLogin(0, "");
					}
				});	
			}
			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(final int code, final String message) {
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateLogin(code, message);
					}
				});		
			}
		});
	}
	
	/**
	 * The room ID and join time come from the joined room returned by the SDK, not from the
	 * argument, and they are set only after the join succeeds.
	 */
	public void gotoRoom(final String RoomID){
		EMClient.getInstance().chatroomManager().joinChatRoom(RoomID, new EMValueCallBack<EMChatRoom>(){
			@Override
			public void onSuccess(EMChatRoom value) {
				CurrentRoomID = value.getId();
				CurrentEnterRoomTime = System.currentTimeMillis();
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateEnterRoom(0, CurrentRoomID);
					}
				});	
			}
			@Override
			public void onError(final int error, final String errorMsg) {
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateEnterRoom(error, errorMsg);
					}
				});	
			}
		});
	}
	
	/**
	 * CurrentRoomID is left unchanged here. Call clearRoomState to stop matching incoming messages
	 * against it.
	 */
	public void leaveRoom(final String RoomID){
		EMClient.getInstance().chatroomManager().leaveChatRoom(RoomID);
	}
	
	public void clearRoomState(){
		CurrentRoomID = "";
	}
	
	public boolean canDoRecord(){
		return EaseCommonUtils.isSdcardExist();
	}
	
	/**
	 * The recorder is created on first use and reused afterwards. If starting fails, the partial
	 * recording is discarded and VoiceRecordErrorCode is reported.
	 */
	public void startVoiceRecord(){
		if(voiceRecorder == null)
			voiceRecorder = new VoiceRecorder();
		try {
			voiceRecorder.startRecording();
			BDActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() { 
					BDJni.onHyphenateStartVoiceRecord(0, "");	
				}
			});	
		} catch (Exception e) {
			e.printStackTrace();
			if (voiceRecorder != null)
				voiceRecorder.discardRecording();
			BDActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() { 
					BDJni.onHyphenateStartVoiceRecord(VoiceRecordErrorCode, "Voice Record Failed!");	
				}
			});
        }
	}
	
	/**
	 * playerName is attached to the sent clip as the "name" attribute, which the listener reads
	 * back on receiving devices.
	 */
	public void stopVoiceRecord(final String playerName){
		if(voiceRecorder == null){
			BDActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() { 
					BDJni.onHyphenateStopVoiceRecord(VoiceRecordErrorCode, "No Voice Recorder!");	
				}
			});
		}else{
			try{
				int length = voiceRecorder.stopRecoding();
				// A positive length other than 401 is sent as a voice message to the current room.
				// 401 means no voice was recorded for want of permission. Other values are
				// reported as too short.
				if (length > 0 && length != 401) {
					String voicePath = voiceRecorder.getVoiceFilePath();
					// The clip is addressed to CurrentRoomID. Its chat type is set to ChatRoom so
					// the ID is treated as a room and not as a user.
					EMMessage message = EMMessage.createVoiceSendMessage(voicePath, length, CurrentRoomID);
					message.setAttribute("name", playerName);
		            message.setChatType(EMMessage.ChatType.ChatRoom);
		            message.setMessageStatusCallback(new EMCallBack() {
		                
		      		  @Override
		      		  public void onSuccess() {
		      			BDActivity.getInstance().runOnGLThread(new Runnable() {
		      				@Override
		      				public void run() { 
		      					BDJni.onHyphenateStopVoiceRecord(0, "");	
		      				}
		      			});
		      		  }
		
		      		  @Override
		      		  public void onProgress(int progress, String status) {}
		      		  @Override
		      		  public void onError(final int code, final String error) {
		      			  BDActivity.getInstance().runOnGLThread(new Runnable() {
		      				  @Override
		      				  public void run() { 
		      				  	BDJni.onHyphenateStopVoiceRecord(code, error);	
		      			  	  }
		      			  });
		      		  }
		            });
		            // Sending is asynchronous. Native code hears the outcome only through the
		            // status callback above, not from this call.
		            EMClient.getInstance().chatManager().sendMessage(message);
				} else if (length == 401) {
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() { 
							BDJni.onHyphenateStopVoiceRecord(VoiceRecordErrorCode, "No Record Voice Permission!");	
						}
					});
				} else {
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() { 
							BDJni.onHyphenateStopVoiceRecord(VoiceRecordErrorCode, "Voice Record Too Short!");	
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateStopVoiceRecord(VoiceRecordErrorCode, "Unknown Error!");	
					}
				});
	        }
		}
	}
	
	/**
	 * If the ID is missing from msgDB, the null message throws and native code gets "Unknown
	 * Error!". A non-voice body fails the cast the same way. Clips this device sent are played
	 * straight from their local file. Received clips depend on their download status.
	 */
	public void playVoice(final String msgID){
		try{
			final EMMessage message = msgDB.get(msgID);
			final EMVoiceMessageBody voiceBody = (EMVoiceMessageBody)message.getBody();
			if(message.direct() == EMMessage.Direct.SEND){
				BDActivity.getInstance().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						playingVoice(voiceBody.getLocalUrl());
					}
					
				});
			}else{
				if(voiceBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED){
					File file = new File(voiceBody.getLocalUrl());
					if (file.exists() && file.isFile()){
						BDActivity.getInstance().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								playingVoice(voiceBody.getLocalUrl());
							}
							
						});
					}else{
						BDActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() { 
								BDJni.onHyphenateStartVoicePlay(VoicePlayingErrorCode, "No Voice File!");
							}
						});
					}
				}else if (voiceBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING){
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() { 
							BDJni.onHyphenateStartVoicePlay(VoiceDownloadUnfinish, "Downloading");
						}
					});
				}else if(voiceBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED){
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() { 
							BDJni.onHyphenateStartVoicePlay(VoiceDownloadUnfinish, "Download failed , to download again");
						}
					});
					// The attachment download runs on a background thread, and onMessageChanged
					// later stores the updated message.
					new AsyncTask<Void, Void, Void>(){

						@Override
						protected Void doInBackground(Void... params) {
							EMClient.getInstance().chatManager().downloadAttachment(message);
							return null;
						}
						
					}.execute();
					
				}else{
					//Wait for EMMessage change callback; until then the clip counts as downloading
					Log.d("what the fuck" ,message.status().toString());
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() { 
							BDJni.onHyphenateStartVoicePlay(VoiceDownloadUnfinish, "Downloading");
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			BDActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() { 
					BDJni.onHyphenateStartVoicePlay(VoicePlayingErrorCode, "Unknown Error!");
				}
			});
        }
	}
	
	/**
	 * Called on the UI thread. It routes sound to the speaker on the ring stream and reports start
	 * or failure to native code. Completion is reported separately by the completion listener.
	 */
	void playingVoice(final String filePath){
		File voiceFile = new File(filePath);
		if (!voiceFile.exists()) {
			BDActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() { 
					BDJni.onHyphenateStartVoicePlay(VoicePlayingErrorCode, "No Voice File");
				}
			});
		} else {
			try {
				AudioManager audioManager = (AudioManager) BDActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				if(mediaPlayer == null){
					mediaPlayer = new MediaPlayer();
				}else{
					// reset returns a used player to the idle state, since setDataSource is not
					// allowed on a player that has already been prepared or played.
					mediaPlayer.reset();
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setDataSource(filePath);
				// prepare blocks until the file is ready, so start can follow at once.
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// Stopping on completion leaves the player for the next reset. Native code
						// then gets code 0 through onHyphenateStopVoicePlay.
						mp.stop();
						BDActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() { 
								BDJni.onHyphenateStopVoicePlay(0, "");
							}
						});
					}
				});
				mediaPlayer.start();
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateStartVoicePlay(0, "");
					}
				});
			} catch (Exception e) {
				System.out.println();
				BDActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() { 
						BDJni.onHyphenateStartVoicePlay(VoicePlayingErrorCode, "Playing Error");
					}
				});
			}
		}
	}
	
}
